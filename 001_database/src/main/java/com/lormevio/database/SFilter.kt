package com.lormevio.database

import com.lormevio.database.enums.SOps

/**
 * One condition: a property name, an operator and a value. For NOT, AND and OR, first and second
 * hold the nested filters instead.
 */
class SFilter(val first: Any?, val opt: SOps, val second: Any? = null)
