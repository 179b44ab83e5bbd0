/*
 * The two sort directions an SOrder can carry, ascending first.
 */
package com.lormevio.database.enums

enum class SDirection {
    ASC, DESC
}
