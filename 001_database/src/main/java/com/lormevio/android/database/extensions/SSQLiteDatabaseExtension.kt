/*
 * Runs a SQL script from a stream on the database, one statement at a time.
 */
package com.lormevio.android.database.extensions

import android.database.sqlite.SQLiteDatabase
import java.io.InputStream
import java.io.InputStreamReader

fun SQLiteDatabase.execSQL(input: InputStream) {
    val reader = InputStreamReader(input)
    val stringBuilder = StringBuilder()
    reader.readLines().forEach { line ->
        if (!line.trim().startsWith("/*")) {
            stringBuilder.append("\n$line")
            if (line.trim().endsWith(";")) {
                execSQL("$stringBuilder")
                stringBuilder.delete(0, stringBuilder.length)
            }
        }
    }
}
