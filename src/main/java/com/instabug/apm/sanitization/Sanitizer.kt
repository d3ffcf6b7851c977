/*
 * Sanitizer takes an item and returns it sanitized, or null instead.
 */
package com.instabug.apm.sanitization

fun interface Sanitizer<T> {
    fun sanitize(item: T): T?
}
