/*
 * A runtime exception whose message names the property that was not found.
 */
package com.lormevio.base.exceptions

class SFieldNotFoundException(name: String) : RuntimeException("Field not found: $name")
