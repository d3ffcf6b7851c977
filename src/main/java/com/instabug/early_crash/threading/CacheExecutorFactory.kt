/*
 * Builds an OrderedCacheExecutor on the pool's ordered executor. Every instance it creates targets
 * the same fixed queue id.
 */
package com.instabug.early_crash.threading

import com.instabug.library.util.threading.PoolProvider

internal object CacheExecutorFactory : () -> OrderedCacheExecutor {
    override fun invoke(): OrderedCacheExecutor = run {
        val orderedExec = PoolProvider.getInstance().orderedExecutor
        val queueId = "early-crashes-cache-op-exec"
        OrderedCacheExecutor(
            executor = orderedExec,
            execQId = queueId
        )
    }
}
