package com.lormevio.android.base

import android.app.Application

/**
 * The app's Application class. The app extends it, so that the libraries reach the running
 * application through [app].
 */
open class SApplication : Application() {
    companion object {
        lateinit var app: SApplication
    }

    /**
     * The version of the app's database; an app that upgrades its database overrides it.
     */
    open val databaseVersion: Int = 1

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
