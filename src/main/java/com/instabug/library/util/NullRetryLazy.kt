package com.instabug.library.util

/**
 * A lazy value whose initializer runs again on each read until it returns non-null.
 */
fun <T> nullRetryLazy(lock: Any? = null, initializer: () -> T?): Lazy<T?> = object : Lazy<T?> {
    private val monitor = lock ?: this

    @Volatile
    private var cached: T? = null

    override val value: T?
        get() = cached ?: synchronized(monitor) { cached ?: initializer().also { cached = it } }

    // False as long as every run has returned null.
    override fun isInitialized(): Boolean = cached != null
}
