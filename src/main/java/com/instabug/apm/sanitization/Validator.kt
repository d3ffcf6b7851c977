package com.instabug.apm.sanitization

/**
 * Validator tells whether an item passes a check, as screen loading stages do.
 */
fun interface Validator<T> {
    fun validate(item: T): Boolean
}
