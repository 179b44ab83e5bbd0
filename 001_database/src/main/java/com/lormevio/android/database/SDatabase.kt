/*
 * Singleton SQLite helper that builds the schema from the asset script sql/database.sql on first
 * creation and upgrades it by running per-version asset scripts. Its version comes from
 * SApplication.app.databaseVersion, so raising that value makes the helper call onUpgrade. Each
 * callback opens its asset, passes it to the execSQL stream extension and closes it in finally. A
 * script error is printed and then rethrown.
 */
package com.lormevio.android.database

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteDatabase
import com.lormevio.android.base.SApplication
import com.lormevio.android.database.extensions.execSQL
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import java.io.InputStream

@SuppressLint("StaticFieldLeak")
object SDatabase : ManagedSQLiteOpenHelper(SApplication.app.applicationContext, "SDatabase.db", null, SApplication.app.databaseVersion) {

    override fun onCreate(db: SQLiteDatabase) {
        val inputStream: InputStream? = try {
            SApplication.app.applicationContext.assets.open("sql/database.sql")
        } catch (e: Exception) {
            e.printStackTrace();
            null;
        }
        try {
            inputStream?.let {
                db.execSQL(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            inputStream?.close();
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each version step runs its own script, e.g. upgrading from 1 to 3 runs 1-2, then 2-3.
        if (newVersion - oldVersion > 1) {
            // Splitting off the last step recursively keeps the scripts in order, so upgrading
            // from 1 to 4 runs 1-2, 2-3, then 3-4.
            onUpgrade(db, oldVersion, newVersion - 1)
            onUpgrade(db, newVersion - 1, newVersion)
            return
        }
        val inputStream: InputStream? = try {
            // If this step's script cannot be opened, the error is printed and that step runs
            // nothing.
            SApplication.app.applicationContext.assets.open("sql/database_$oldVersion-$newVersion.sql")
        } catch (e: Exception) {
            e.printStackTrace();
            null;
        }
        try {
            inputStream?.let {
                db.execSQL(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            inputStream?.close();
        }
    }
}
