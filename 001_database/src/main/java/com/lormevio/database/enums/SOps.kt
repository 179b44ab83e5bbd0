package com.lormevio.database.enums

/**
 * The operator of an SFilter. NOT, AND and OR combine nested filters.
 */
enum class SOps {
    EQ, NE, GT, GTE, LT, LTE, CONTAIN, STARTWITH, ENDWITH, ISNULL, IN, NOT, AND, OR
}
