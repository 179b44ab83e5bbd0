package com.lormevio.database

import com.lormevio.base.extensions.toJson
import java.lang.reflect.Field
import javax.persistence.Column
import javax.persistence.Table

/**
 * What every DAO shares: the entity's table and column mapping, and the queries that an
 * [SQueryBuilder] runs through.
 */
abstract class SAbstractDao<ENTITY>(entityClazz: Class<ENTITY>) {
    val entityClass: Class<ENTITY> = entityClazz

    /**
     * The entity's @Table name, else its simple class name.
     */
    fun tableName(): String = entityClass.getAnnotation(Table::class.java)?.name?.ifEmpty { null } ?: entityClass.simpleName

    abstract fun select(args: List<SFilter>): SQueryBuilder<ENTITY>

    abstract fun selectAll(): SQueryBuilder<ENTITY>

    abstract fun execQuery(builder: SQueryBuilder<ENTITY>): ArrayList<ENTITY>

    abstract fun execCount(builder: SQueryBuilder<ENTITY>): Long

    /**
     * The field's @Column name and its value; a Map value becomes its JSON text. The caller makes
     * the field accessible.
     */
    protected fun fieldToPair(entity: ENTITY, field: Field): Pair<String, Any?> {
        val value = field.get(entity)
        return Pair(field.getAnnotation(Column::class.java).name, if (value is Map<*, *>) value.toJson() else value)
    }
}
