/*
 * Maps one query row, given as a map from column name to value, onto a new entity by reflection.
 * Fields marked with @Column are matched to columns by the annotation's name, converted according
 * to the field's type name, and then set.
 */
package com.lormevio.android.database

import com.alibaba.fastjson.JSON
import com.lormevio.base.extensions.gennericClass
import com.lormevio.base.extensions.getAllDeclaredFields
import com.lormevio.base.extensions.toBoolean
import com.lormevio.base.extensions.toByte
import com.lormevio.base.extensions.toDouble
import com.lormevio.base.extensions.toFloat
import com.lormevio.base.extensions.toInt
import com.lormevio.base.extensions.toLong
import com.lormevio.base.extensions.toShort
import org.jetbrains.anko.db.MapRowParser
import java.lang.reflect.ParameterizedType
import java.util.HashMap
import javax.persistence.Column

/**
 * 对象解析器
 * 负责把查询出来的Map解析成对象
 */
open class SRowParser<ENTITY>(var clz: Class<*>? = null) : MapRowParser<ENTITY> {
    @Suppress("UNCHECKED_CAST")
    override fun parseRow(columns: Map<String, Any?>): ENTITY {
        // Resolved only on the first row; later rows reuse the class cached in clz.
        if (clz == null) {
            clz = this.gennericClass()
        }
        // The entity class needs a no-argument constructor, and any field without a matching
        // column keeps the value that constructor gave it.
        val entity = clz!!.newInstance() as ENTITY
        clz!!.getAllDeclaredFields().forEach { field ->
            if (field.isAnnotationPresent(Column::class.java)) {
                field.getAnnotation(Column::class.java).let { annotation ->
                    field.isAccessible = true
                    // A missing column or a null value skips the field, so it keeps its default.
                    columns[annotation.name]?.let { columnValue ->
                        try {
                            // The type is chosen by simple name, so boxed and primitive forms map
                            // the same way; for example, a HashMap field reading the text {"a":1}
                            // receives a map parsed by fastjson.
                            field.set(entity, when (field.type.simpleName) {
                                "String" -> columnValue.toString()
                                "Boolean", "boolean" -> columnValue.toBoolean()
                                "Integer", "int" -> columnValue.toInt()
                                "Long", "long" -> columnValue.toLong()
                                "Float", "float" -> columnValue.toFloat()
                                "Double", "double" -> columnValue.toDouble()
                                "Short", "short" -> columnValue.toShort()
                                "Byte", "byte" -> columnValue.toByte()
                                "Map", "HashMap" -> JSON.parseObject(columnValue.toString(), HashMap::class.java)
                                "List", "ArrayList" -> {
                                    val fieldClz = (field.genericType as ParameterizedType).actualTypeArguments[0]
                                    null;
                                }
                                else -> {
                                    null;
                                }
                            })
                        } catch (e: Exception) {
                            // A failed conversion or set is only printed, and the remaining fields
                            // are still filled.
                            e.printStackTrace();
                        }
                        field.isAccessible = false
                    }
                }
            }
        }
        return entity
    }
}
