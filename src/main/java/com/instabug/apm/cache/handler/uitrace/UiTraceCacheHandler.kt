package com.instabug.apm.cache.handler.uitrace

import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.cache.model.UiTraceCacheModel

/** The cached UI traces, each in the row of its trace id. */
interface UiTraceCacheHandler {
    /** The trace's row id, its row being written first if it has none; -1 when it can't be written. */
    fun findTraceId(uiTraceCacheModel: UiTraceCacheModel): Long

    /** Writes the trace's values into its row; returns the number of rows written. */
    fun updateUiTrace(uiTraceCacheModel: UiTraceCacheModel): Int

    /** The number of the session's traces beyond its first [limit], which the session's limit drops. */
    fun countExcessUiTraces(sessionId: String, limit: Int): Int

    /** Drops the session's traces beyond its limit, keeping the latest. */
    fun trimSessionUiTraces(sessionId: String)

    /** Keeps the latest [limit] traces of all sessions. */
    fun trimUiTraces(limit: Int)

    /** Keeps the latest traces up to the cache's limit. */
    fun trim()
    /**
     * Deletes every cached trace and also every cached screen loading.
     */
    fun clear()

    /** Deletes the cached screen loadings only. */
    fun clearScreenLoadings()

    /** The session's traces, oldest first. */
    fun getUiTraces(sessionId: String): List<UiTraceCacheModel>

    /** Caches a screen's loading under [uiTraceId]; returns its row id, or -1 when it can't be written. */
    fun cacheScreenLoading(cache: ScreenLoadingCache, uiTraceId: Long): Long
}
