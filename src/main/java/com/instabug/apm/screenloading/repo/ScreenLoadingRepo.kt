package com.instabug.apm.screenloading.repo

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The screens loading now, by screen name: each is started by its first lifecycle stage under the
 * device's elapsed time then, gathers its stages' captures (by position) and is cached when it
 * pauses or when all are cached.
 */
interface ScreenLoadingRepo {
    /**
     * NativeScreenLoadingHandler passes the device's elapsed time in µs here and in
     * recordCreateTime.
     */
    fun recordPreCreateTime(screenName: String, uiTraceId: Long)
    fun recordCreateTime(screenName: String, uiTraceId: Long)
    fun cacheAllScreens()

    /** False when the screen is not loading (never started, or paused since). */
    fun endScreenLoading(screenName: String, timeMetric: EventTimeMetricCapture): Boolean
    fun onScreenPaused(screenName: String)
    fun clearScreens()
    /**
     * stage is the lifecycle position, from 0 for pre-created to 8 for post-resumed.
     */
    fun recordCallbackTime(screenName: String, timeMetric: EventTimeMetricCapture, stage: Int)
    /**
     * Below API 29, this capture stands in for post-resumed.
     */
    fun recordResumedPostRun(screenName: String, timeMetric: EventTimeMetricCapture)
}
