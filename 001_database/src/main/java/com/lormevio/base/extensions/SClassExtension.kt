package com.lormevio.base.extensions

import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType

/**
 * The fields of the class and of its superclasses.
 */
fun Class<*>.getAllDeclaredFields(): List<Field> =
        generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()

/**
 * The field of that property name, looked up in the superclasses too when inherited is true; null
 * when there is none.
 */
fun Class<*>.getAllDeclaredField(name: String, inherited: Boolean, ignoreCase: Boolean): Field? =
        (if (inherited) getAllDeclaredFields() else declaredFields.toList()).firstOrNull { it.name.equals(name, ignoreCase) }

/**
 * The first type argument of the object's generic superclass, e.g. User for a DAO declared as
 * SAndroidDao<User>.
 */
fun Any.gennericClass(): Class<*>? =
        (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*>
