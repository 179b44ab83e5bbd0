package com.lormevio.database

import com.lormevio.database.enums.SDirection

/**
 * A query on a DAO's table. The caller sets the order, distinct, offset and count, then runs it
 * through the DAO with [execQuery] or [execCount].
 */
class SQueryBuilder<ENTITY>(val dao: SAbstractDao<ENTITY>, val filterList: List<SFilter>) {
    var tableName: String? = null
    val orderArgs = ArrayList<SOrder>()
    var isDistinct = false
    var offset: Int? = null
    var count: Int? = null

    fun execQuery(): ArrayList<ENTITY> = dao.execQuery(this)

    fun execCount(): Long = dao.execCount(this)
}

/**
 * Orders the rows by a property.
 */
class SOrder(val name: String, val direction: SDirection = SDirection.ASC)
