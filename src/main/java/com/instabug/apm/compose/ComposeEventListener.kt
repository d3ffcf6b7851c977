/*
 * Declares callbacks for each phase of a composable's span: composition, measuring and layout,
 * rendering, and disposal. Each carries the span's id, its screen name and the captured moment;
 * only the composition start also says whether the span should show as a screen.
 */
package com.instabug.apm.compose

import com.instabug.apm.model.EventTimeMetricCapture

/** Told of each phase of a composable, with the moment it happened. */
interface ComposeEventListener {
    fun onCompositionStarted(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture, shouldShowAsScreen: Boolean)
    fun onCompositionEnded(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onMeasuringAndLayoutStarted(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onMeasuringAndLayoutEnded(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onRenderingStarted(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onRenderingEnded(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
    fun onDispose(spanId: Int, screenName: String, timeMetricCapture: EventTimeMetricCapture)
}
