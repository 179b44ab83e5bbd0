/*
 * Gives Android SQLite access for one entity type through the Anko database helpers, with each
 * statement run inside SDatabase.use. Writes turn the entity's @Column fields into column and
 * value pairs by reflection and hand them to Anko's insert, replace or update. Reads first gather
 * filters into an SQueryBuilder that holds this DAO, and that builder is then passed to execQuery
 * or execCount. Filters become a WHERE clause with named {argN} placeholders plus a matching list
 * of values, which buildWhereArgList and the recursive buildWhereArg fill together. Property names
 * are mapped to column names through the @Column annotation, and an unknown name raises
 * SFieldNotFoundException.
 */
package com.lormevio.android.database

import android.util.Log
import com.lormevio.base.exceptions.SFieldNotFoundException
import com.lormevio.base.extensions.getAllDeclaredField
import com.lormevio.base.extensions.getAllDeclaredFields
import com.lormevio.base.extensions.gennericClass
import com.lormevio.base.extensions.toJson
import com.lormevio.base.extensions.toLong
import com.lormevio.database.SAbstractDao
import com.lormevio.database.SFilter
import com.lormevio.database.SQueryBuilder
import com.lormevio.database.enums.SDirection
import com.lormevio.database.enums.SOps
import java.lang.reflect.Field
import javax.persistence.Column
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseSingle
import org.jetbrains.anko.db.replace
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

@Suppress("TooManyFunctions")
abstract class SAndroidDao<ENTITY: Any>(entityClazz: Class<ENTITY>): SAbstractDao<ENTITY>(entityClazz) {
    companion object {
        /**
         * Tag for the debug log lines that print each built clause and its values.
         */
        val TAG = SAndroidDao::class.java.name
    }
    /**
     * Row parser built from entityClass. execQuery passes it to parseList, which uses it to turn
     * each result row into an ENTITY.
     */
    internal val parser =
            SRowParser<ENTITY>(entityClass)
    /**
     * Anko's insert returns the new row id, or -1 when SQLite rejects the row, so that is the only
     * failure reported. The table name is wrapped in backticks so names that clash with SQL
     * keywords still work.
     */
    open fun insert(entity: ENTITY): Boolean {
        val rowId = SDatabase.use {
            val listPair = buildInsertValues(entity)
            insert("`${tableName()}`", *listPair.toTypedArray())
        }
        return rowId != -1L
    }
    /**
     * Same as insert, but it uses REPLACE, so a row that clashes on a unique key is removed and
     * the new one is written instead.
     */
    open fun replace(entity: ENTITY): Boolean {
        val rowId = SDatabase.use {
            val listPair = buildInsertValues(entity)
            replace("`${tableName()}`", *listPair.toTypedArray())
        }
        return rowId != -1L
    }
    /**
     * The clause and its values are built into fresh locals, so placeholder numbering starts at
     * {arg0}. The result is true whenever no exception is thrown, whatever number of rows matched.
     */
    open fun delete(args: List<SFilter>): Boolean {
        SDatabase.use {
            val whereArgs = ArrayList<Pair<String, Any?>>()
            val where = buildWhereArgList(args, whereArgs)
            delete("`${tableName()}`", where, *whereArgs.toTypedArray())
        }
        return true
    }
    /**
     * Calls delete with no where clause, which removes every row of the table.
     */
    open fun deleteAll(): Boolean {
        SDatabase.use {
            delete(tableName())
        }
        return true
    }
    /**
     * args must not be null, since !! throws before any SQL runs. projection picks which columns
     * are written and whether nulls are kept (see buildUpdateValues).
     */
    open fun update(entity: ENTITY, projection: ArrayList<String>?, args: List<SFilter>?): Boolean {
        SDatabase.use {
            val whereArgs = ArrayList<Pair<String, Any?>>()
            val where = buildWhereArgList(args!!, whereArgs)
            val valueList = buildUpdateValues(entity, projection)
            update("`${tableName()}`", *valueList.toTypedArray()).whereArgs(where, *whereArgs.toTypedArray()).exec()
        }
        return true
    }
    /**
     * The filters are copied into a new list, so later changes to the caller's list do not reach
     * the builder.
     */
    override fun select(args: List<SFilter>): SQueryBuilder<ENTITY> {
        val filterList = ArrayList<SFilter>()
        args.forEach {filterList.add(it)}
        return SQueryBuilder(this, filterList)
    }
    override fun selectAll(): SQueryBuilder<ENTITY> {
        return SQueryBuilder(this, ArrayList())
    }
    /**
     * The builder's tableName, when set, overrides this DAO's own table. Order entries go through
     * columnName, so an unknown property throws SFieldNotFoundException. Paging is used only when
     * count is set, and offset must then be non-null. For example, offset 20 with count 10 returns
     * rows 21 to 30.
     */
    override fun execQuery(builder: SQueryBuilder<ENTITY>): ArrayList<ENTITY> {
        var list = ArrayList<ENTITY>()
        SDatabase.use {
            val queryBuilder = select("`${builder.tableName?: tableName()}`")
            if (builder.filterList.isNotEmpty()) {
                val args = ArrayList<Pair<String, Any?>>()
                val clause = buildWhereArgList(builder.filterList, args)
                Log.d(TAG, "clause=$clause")
                Log.d(TAG, "whereArgs=${args.toJson()}")
                queryBuilder.whereArgs(clause, *args.toTypedArray())
            }
            builder.orderArgs.forEach {
                if (it.direction == SDirection.ASC) {
                    queryBuilder.orderBy("`${columnName(it.name)!!}`")
                } else {
                    queryBuilder.orderBy("`${columnName(it.name)!!}`", SqlOrderDirection.DESC)
                }
            }
            if (builder.isDistinct) {
                queryBuilder.distinct()
            }
            if (builder.count != null) {
                queryBuilder.limit(builder.offset!!, builder.count!!)
            }
            queryBuilder.exec {
                list = parseList(parser) as ArrayList<ENTITY>
            }
        }

        return list
    }
    /**
     * Builds a count(1) query on the same filters. The builder's ordering, distinct flag and
     * paging are not applied, so the result is the total number of matching rows.
     */
    override fun execCount(builder: SQueryBuilder<ENTITY>): Long {
        var result = 0L
        SDatabase.use {
            val queryBuilder = select("`${builder.tableName?: tableName()}`", "count(1)")
            if (builder.filterList.isNotEmpty()) {
                val args = ArrayList<Pair<String, Any?>>()
                val clause = buildWhereArgList(builder.filterList, args)
                Log.d(TAG, "clause=$clause")
                Log.d(TAG, "whereArgs=${args.toJson()}")
                queryBuilder.whereArgs(clause, *args.toTypedArray())
            }
            queryBuilder.exec {
                result = parseSingle(object: RowParser<Long> {
                    override fun parseRow(columns: Array<Any?>): Long {
                        return columns[0]!!.toLong() ?: 0L
                    }
                })
            }
        }
        return result
    }
    internal fun columnName(name: String): String? {
         return try {
            gennericClass()!!.getAllDeclaredField(name, true, true)?.getAnnotation(Column::class.java)!!.name
        } catch (e: Exception) {
            throw SFieldNotFoundException(name)
        }
    }
    /**
     * Each filter's clause is joined with AND, and all values go into the shared args list. Two EQ
     * filters give "`a` = {arg0} AND `b` = {arg1}". An empty list gives an empty string, which is
     * why execQuery and execCount only call this when filters exist.
     */
    internal fun buildWhereArgList(filterList: List<SFilter>, args: ArrayList<Pair<String, Any?>>): String {
        val builder = StringBuilder()
        filterList.forEach {
            val where = buildWhereArg(it, args)
            if (builder.isNotEmpty()) {builder.append(" AND ")}
            builder.append(where)
        }
        return builder.toString()
    }
    /**
     * Each placeholder is named after the current size of args, so names stay unique across nested
     * filters and earlier entries, e.g. the third value becomes {arg2}. If any step throws, the
     * trace is printed and the exception is passed on, so no partial clause is used.
     */
    fun buildWhereArg(filter: SFilter, args: ArrayList<Pair<String, Any?>>): String {
        val builder = StringBuilder()
        try {
            // The name is taken from args.size before any value is added. Nested calls read the
            // size again after the earlier values are in, so their names never clash.
            val argName = "arg${args.size}"
            when (filter.opt) {
                SOps.EQ -> {
                    builder.append("`${columnName(filter.first!!.toString())}` = {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.NE -> {
                    builder.append("`${columnName(filter.first!!.toString())}` <> {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.GT -> {
                    builder.append("`${columnName(filter.first!!.toString())}` > {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.GTE -> {
                    builder.append("`${columnName(filter.first!!.toString())}` >= {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.LT -> {
                    builder.append("`${columnName(filter.first!!.toString())}` < {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.LTE -> {
                    builder.append("`${columnName(filter.first!!.toString())}` <= {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                // The % wildcards are joined to the value inside SQL, so a % or _ within the value
                // still acts as a LIKE wildcard.
                SOps.CONTAIN -> {
                    builder.append("`${columnName(filter.first!!.toString())}` LIKE \"%\" || {$argName} || \"%\"")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.STARTWITH -> {
                    builder.append("`${columnName(filter.first!!.toString())}` LIKE {$argName} || \"%\"")
                    args.add(Pair(argName, filter.second!!))
                }
                SOps.ENDWITH -> {
                    builder.append("`${columnName(filter.first!!.toString())}` LIKE \"%\" || {$argName}")
                    args.add(Pair(argName, filter.second!!))
                }
                // Adds no placeholder, and filter.second is ignored.
                SOps.ISNULL -> {
                    builder.append("`${columnName(filter.first!!.toString())}` ISNULL")
                }
                // Each list item gets its own placeholder under this filter's name. With name arg1
                // and values [5, 7], the clause is "IN ({arg1_0}, {arg1_1})".
                SOps.IN -> {
                    val inArg = buildInArgs(filter, args, argName)
                    builder.append("`${columnName(filter.first!!.toString())}` IN ($inArg)")
                }
                // For NOT, AND and OR, first and second hold nested SFilters, so the cast throws
                // ClassCastException on anything else. OR gets an extra pair of parentheses so
                // that it keeps its grouping when joined with AND.
                SOps.NOT -> {
                    builder.append("NOT (${buildWhereArg(filter.first as SFilter, args)})")
                }
                SOps.AND -> {
                    builder.append("(${buildWhereArg(filter.first as SFilter, args)}) AND (${buildWhereArg(filter.second as SFilter, args)})")
                }
                SOps.OR -> {
                    builder.append("((${buildWhereArg(filter.first as SFilter, args)}) OR (${buildWhereArg(filter.second as SFilter, args)}))")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
        return builder.toString()
    }
    /**
     * filter.second must be a List. The comma goes before every item except the first.
     */
    private fun buildInArgs(filter: SFilter, args: ArrayList<Pair<String, Any?>>, argName: String): String {
        val builder = StringBuilder()
        (filter.second!! as List<Any>).forEachIndexed { i, x ->
            if (i > 0) {
                builder.append(", {${argName}_$i}")
            } else {
                builder.append("{${argName}_$i}")
            }
            args.add(Pair("${argName}_$i", x))
        }
        return builder.toString()
    }

    /**
     * Only fields declared on the runtime class itself are read, not inherited ones. Columns must
     * be insertable. Null values are left out, so the table's defaults apply.
     */
    protected fun buildInsertValues(entity: ENTITY): ArrayList<Pair<String, Any?>> {
        val clz = entity::class.java
        val list = ArrayList<Pair<String, Any?>>()
        for (field: Field in clz.declaredFields) {
            if (field.isAnnotationPresent(Column::class.java)) {
                val annotation = field.getAnnotation(Column::class.java)
                if (annotation != null && annotation.insertable) {
                    // The field is made accessible so that private fields can be read, then reset
                    // after reading.
                    field.isAccessible = true
                    val column = fieldToPair(entity, field)
                    if (column.second != null) {
                        list.add(column)
                    }
                    field.isAccessible = false
                }
            }
        }
        return list
    }
    protected fun buildUpdateValues(entity: ENTITY, projection: ArrayList<String>?): ArrayList<Pair<String, Any?>> {
        val clz = entity::class.java
        val fieldList = ArrayList<String>()
        try {
            // Property names are resolved before use, and an unknown name throws
            // SFieldNotFoundException. A null or empty projection falls back to all updatable
            // columns.
            projection!!.forEach {
                fieldList.add(this.propertyName(entity::class.java, it.trim()))
            }
        } catch (e: NullPointerException) {

        }
        // With an explicit projection, null values are written as well
        val updateNull = fieldList.size > 0
        val list = ArrayList<Pair<String, Any?>>()
        // Only fields declared on the runtime class itself are read, matching buildInsertValues.
        for (field: Field in clz.declaredFields) {
            if (field.isAnnotationPresent(Column::class.java)) {
                // The entries are the resolved property names, so they are matched against
                // field.name and not against column names.
                if (fieldList.size > 0) {
                    if (!fieldList.contains(field.name)) {
                        continue
                    }
                }
                val annotation = field.getAnnotation(Column::class.java)
                if (annotation != null && annotation.updatable) {
                    field.isAccessible = true
                    val column = fieldToPair(entity, field)
                    if (updateNull || column.second != null) {
                        list.add(column)
                    }
                    field.isAccessible = false
                }
            }
        }
        return list
    }

    protected fun buildColumns(clazz: Class<*>, fieldList: ArrayList<String>?): String {
        val builder = StringBuilder()
        for (field: Field in clazz.getAllDeclaredFields()) {
            if (fieldList != null && fieldList.size > 0) {
                if (!fieldList.contains(field.name)) {
                    continue
                }
            }
            field.getAnnotation(Column::class.java)?.let {
                if (builder.isNotEmpty()) {
                    builder.append(", ")
                }
                builder.append("`${it.name}` AS `${field.name}`")
            }
        }
        return builder.toString()
    }
    /**
     * Returns the declared name of the matching field, and any lookup failure becomes
     * SFieldNotFoundException(name).
     */
    protected fun propertyName(clazz: Class<*>, name: String): String {
        try {
            return clazz.getAllDeclaredField(name, true, true)!!.name
        } catch (e: Exception) {
            throw SFieldNotFoundException(name)
        }

    }


}
