package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.model.UiTraceCacheModel

/** Keeps the cached UI traces and their sessions' counts in step with the traces as they run. */
interface UiTraceCacheSyncHandler {
    /** Called when a trace starts or moves to another session. */
    fun markUiTraceAsUpdated(uiTraceCacheModel: UiTraceCacheModel)

    /** Called when a trace ends. */
    fun handleUiTraceUpdate(cacheModel: UiTraceCacheModel)
    /**
     * trimCache cuts the stored traces down to a limit, while clearCache drops them all.
     */
    fun trimCache()
    fun clearCache()
}
