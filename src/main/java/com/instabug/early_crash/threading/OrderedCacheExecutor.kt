/*
 * Wraps an ordered executor so that every cache operation goes to the one queue named by execQId.
 */
package com.instabug.early_crash.threading

import com.instabug.library.util.threading.OrderedExecutorService

internal class OrderedCacheExecutor(
    private val executor: OrderedExecutorService,
    private val execQId: String
) : CacheExecutor {
    override fun executeUnit(operation: () -> Unit) {
        executor.execute(execQId, operation)
    }


    override fun <T> execute(operation: () -> T): T {
        // This blocks the calling thread until the queued operation has run, and then returns its
        // result.
        return executor.submit(execQId, operation).get()
    }
}
