/*
 * Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which no registry here serves.
 * It has only the members this project calls, written from those callers, and hands the work to
 * Android's SQLiteDatabase.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Anko's use opens the database per call and closes it when the last call returns; this stub never
 * closes it.
 */
abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int) :
        SQLiteOpenHelper(ctx, name, factory, version) {
    /**
     * Runs the block on the writable database, which stays open for the next caller.
     */
    @Synchronized
    fun <T> use(block: SQLiteDatabase.() -> T): T = writableDatabase.block()
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

enum class SqlOrderDirection { ASC, DESC }

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.replace(tableName: String, vararg values: Pair<String, Any?>): Long =
        replace(tableName, null, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any?>): Int {
    val (clause, bound) = bindArgs(whereClause, args)
    return delete(tableName, clause, bound)
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns.toList())

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String,
                         private val values: Array<out Pair<String, Any?>>) {
    private var where = Pair("", emptyArray<String>())

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = bindArgs(select, args) }

    fun exec(): Int = db.update(tableName, values.toContentValues(), where.first, where.second)
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String, private val columns: List<String>) {
    private var where = Pair("", emptyArray<String>())
    private val orderBy = ArrayList<String>()
    private var distinct = false
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>) = apply { where = bindArgs(select, args) }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC) = apply { orderBy.add("$value $direction") }

    fun distinct() = apply { distinct = true }

    fun limit(offset: Int, count: Int) = apply { limit = "$offset, $count" }

    fun <T> exec(f: Cursor.() -> T): T =
            db.query(distinct, tableName, columns.ifEmpty { null }?.toTypedArray(), where.first, where.second,
                    null, null, orderBy.joinToString(", "), limit).use { it.f() }
}

fun <T> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>()
    while (moveToNext()) {
        list.add(parser.parseRow(columnNames.indices.associate { columnNames[it] to value(it) }))
    }
    return list
}

/**
 * Anko's parseSingle throws unless the cursor has exactly one row; this one reads the first row
 * without checking the count.
 */
fun <T> Cursor.parseSingle(parser: RowParser<T>): T {
    moveToFirst()
    return parser.parseRow(Array(columnCount) { value(it) })
}

private fun Cursor.value(index: Int): Any? = when (getType(index)) {
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_STRING -> getString(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> null
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().apply { forEach { putObject(it.first, it.second) } }

/**
 * Turns each {name} placeholder of the clause into a bound parameter, so no value is spliced into
 * the SQL text. A Boolean binds as the 1 or 0 that SQLite stores for it.
 */
private fun bindArgs(clause: String, args: Array<out Pair<String, Any?>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = ArrayList<String>()
    // Anko writes each {name} value into the SQL text itself, quoting strings; this stub binds it
    // as a ? parameter instead.
    val sql = Regex("\\{(\\w+)}").replace(clause) { match ->
        val value = values.getValue(match.groupValues[1])
        bound.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
        "?"
    }
    return Pair(sql, bound.toTypedArray())
}
