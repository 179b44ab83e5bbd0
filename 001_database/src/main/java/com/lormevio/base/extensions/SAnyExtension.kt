package com.lormevio.base.extensions

import com.alibaba.fastjson.JSON

fun Any.toJson(): String = JSON.toJSONString(this)

/**
 * A Number as it is, a Boolean as 1 or 0, or a String parsed as a number; null otherwise.
 */
private fun Any?.toNumber(): Number? = when (this) {
    is Number -> this
    is Boolean -> if (this) 1 else 0
    is String -> trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() }
    else -> null
}

fun Any?.toLong(): Long? = toNumber()?.toLong()

fun Any?.toInt(): Int? = toNumber()?.toInt()

fun Any?.toShort(): Short? = toNumber()?.toInt()?.toShort()

fun Any?.toByte(): Byte? = toNumber()?.toInt()?.toByte()

fun Any?.toFloat(): Float? = toNumber()?.toFloat()

fun Any?.toDouble(): Double? = toNumber()?.toDouble()

/**
 * A Boolean as it is, "true" or "false", or a number, which is true when it is not 0.
 */
fun Any?.toBoolean(): Boolean? = (this as? String)?.toBooleanStrictOrNull() ?: toNumber()?.let { it.toDouble() != 0.0 }
