/*
 * Keeps in-memory load metrics per screen name in a map built with a limit of 5, each entry
 * holding a metric handler and its UI trace id. Pre-create or create starts an entry, and stage
 * and end calls add timings to it. Pausing a screen or cacheAllScreens builds a cache record from
 * the entry and keeps it only if the stages validator accepts it. An accepted record is written
 * under the entry's trace id.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.library.factory.Factory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class ScreenLoadingRepository(
    private val uiLoadingMetricHandlerFactory: Factory<UiLoadingMetricHandler>,
    private val screenLoadingCacheHandler: UiTraceCacheHandler,
    private val nativeScreenLoadingStagesValidator: Validator<ScreenLoadingCache>,
) : ScreenLoadingRepo {

    private val screenWrappers = LimitedLinkedHashmap<String, ScreenLoadingWrapper>(5)

    override fun recordPreCreateTime(screenName: String, uiTraceId: Long) {
        // Replaces any existing entry for the same name, discarding its metrics uncached and
        // starting over with a new handler.
        screenWrappers[screenName] = ScreenLoadingWrapper(
            uiLoadingMetricHandler = uiLoadingMetricHandlerFactory.create(),
            uiTraceId = uiTraceId
        )
    }

    override fun recordCreateTime(screenName: String, uiTraceId: Long) {
        // An entry already started at pre-create keeps its earlier handler and trace id.
        if (screenWrappers[screenName] == null) {
            recordPreCreateTime(screenName, uiTraceId)
        }
    }

    override fun cacheAllScreens() {
        // Entries that fail building or validation are dropped by the clear that follows, so each
        // entry gets one caching attempt.
        for ((_, wrapper) in screenWrappers) {
            cacheScreen(wrapper)
        }
        screenWrappers.clear()
    }

    override fun endScreenLoading(screenName: String, timeMetric: EventTimeMetricCapture): Boolean {
        val handler = screenWrappers[screenName]?.uiLoadingMetricHandler
        // False means no entry exists, for example a screen already paused or never created.
        if (handler == null) {
            return false
        }

        handler.addTimeMetric(timeMetric)
        return true
    }

    override fun onScreenPaused(screenName: String) {
        screenWrappers[screenName]?.let { wrapper ->
            cacheScreen(wrapper)
        }
        // Removal follows caching, so a paused screen is cached once and later stage calls for it
        // are ignored.
        screenWrappers.remove(screenName)
    }

    override fun clearScreens() {
        screenWrappers.clear()
    }

    override fun recordCallbackTime(screenName: String, timeMetric: EventTimeMetricCapture, stage: Int) {
        val handler = screenWrappers[screenName]?.uiLoadingMetricHandler
        if (handler != null) {
            handler.addStageMetric(stage, timeMetric)
        }
    }

    override fun recordResumedPostRun(screenName: String, timeMetric: EventTimeMetricCapture) {
        val handler = screenWrappers[screenName]?.uiLoadingMetricHandler
        // The stage is added only when the handler reports support for it.
        if (handler != null && handler.supportsStage(9)) {
            handler.addStageMetric(9, timeMetric)
        }
    }

    private fun cacheScreen(wrapper: ScreenLoadingWrapper): Long? {
        val screenCache = wrapper.uiLoadingMetricHandler.buildCache()
            ?.takeIf(nativeScreenLoadingStagesValidator::validate)
        return screenCache?.let { screenLoadingCacheHandler.cacheScreenLoading(it, wrapper.uiTraceId) }
    }
}
