package com.instabug.apm.screenloading.manager

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The screen loading feature: started with the SDK and refreshed with the APM settings, it
 * records the screens' loading (natively from the activities' lifecycle, or as a cross-platform
 * app's framework reports it) and the end of loading that the app reports.
 */
interface ScreenLoadingFeature {
    fun onSdkStart()
    fun refreshFeatureState()
    fun startFeature()
    fun stopCapture()
    fun cacheScreenLoadingTraces()
    /**
     * Either argument may be null.
     */
    fun captureEventTime(activityClass: Class<*>?, timeMetricCapture: EventTimeMetricCapture?)
    fun recordCpLoading(durationMs: Long?, uiTraceId: Long?)
    /**
     * Times are in ms for the cross-platform screen whose recordCpLoading comes next.
     */
    fun recordCpTimings(activityLoadTime: Long?, classLoadTime: Long?, screenLoadTime: Long?)
}
