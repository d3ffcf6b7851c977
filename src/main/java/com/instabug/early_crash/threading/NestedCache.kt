package com.instabug.early_crash.threading

/** Runs each cache operation at once, on the caller's thread, nested in the caller's own work. */
internal class NestedCache : CacheExecutor {
    /**
     * No queue: the operation runs at once, and an exception from it reaches the caller.
     */
    override fun executeUnit(operation: () -> Unit) = operation()

    override fun <T> execute(operation: () -> T): T = operation()
}
