package com.instabug.apm.screenloading.handler

import android.app.Activity
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.di.Provider
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.library.util.collections.LimitedLinkedHashmap
import java.util.concurrent.Executor

/**
 * Screen loading in a cross-platform app, whose framework measures its screens (in ms):
 * recordTimings gives the activity, class and screen load times of the screen that loads next,
 * and recordLoading how long the screen of UI trace [uiTraceId] took to load. Each loading is kept
 * with those timings, in µs, until its activity pauses or the traces are cached; stop drops them.
 */
internal class CpScreenLoadingHandler(
    private val executor: Executor,
    private val cacheHandlerProvider: Provider<UiTraceCacheHandler>,
) : ActivityCallbacks {
    /**
     * Timings wait here for the next recordLoading, which attaches and then clears them. A loading
     * with no timings recorded before it gets only "dmus".
     */
    private var timings = emptyMap<String, Long>()
    /**
     * At most 5 loadings are kept by UI trace id. A second loading for the same id replaces the
     * first.
     */
    private val loadings = LimitedLinkedHashmap<Long, Map<String, Long>>(5)

    @Synchronized
    fun recordTimings(activityLoadTime: Long, classLoadTime: Long, screenLoadTime: Long) {
        // Milliseconds become µs, so 12 ms is stored as 12,000.
        timings = mapOf("al_mus" to activityLoadTime * 1000, "cl_mus" to classLoadTime * 1000, "sl_mus" to screenLoadTime * 1000)
    }

    @Synchronized
    fun recordLoading(durationMs: Long, uiTraceId: Long) {
        loadings[uiTraceId] = timings + ("dmus" to durationMs * 1000)
        timings = emptyMap()
    }

    @Synchronized
    fun cacheTraces() {
        val cacheHandler = cacheHandlerProvider()
        loadings.forEach { (uiTraceId, metrics) -> cacheHandler.cacheScreenLoading(ScreenLoadingCache(metrics), uiTraceId) }
        loadings.clear()
    }

    @Synchronized
    fun stop() {
        loadings.clear()
        timings = emptyMap()
    }

    /**
     * Caching runs on the executor. cacheTraces is synchronized, so it never interleaves with a
     * recording.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) = executor.execute(::cacheTraces)
}
