package com.instabug.early_crash.threading

/** Where and when the early-crash cache operations run. */
internal interface CacheExecutor {
    /**
     * For work with no result.
     */
    fun executeUnit(operation: () -> Unit)

    /**
     * Gives back the operation's result, so the caller waits until it has run.
     */
    fun <T> execute(operation: () -> T): T

    /**
     * Each call builds a new executor.
     */
    companion object {
        /** One ordered queue for the cache work of the SDK's running. */
        fun cacheOpsExecutor(): CacheExecutor = CacheExecutorFactory()

        /** At once, on the thread that handles a crash, which ends with the process. */
        fun uploadExecutor(): CacheExecutor = NestedCacheFactory()
    }
}
