/*
 * Returns a new NestedCache on each call.
 */
package com.instabug.early_crash.threading

internal object NestedCacheFactory : () -> NestedCache {
    override fun invoke(): NestedCache = NestedCache()
}
