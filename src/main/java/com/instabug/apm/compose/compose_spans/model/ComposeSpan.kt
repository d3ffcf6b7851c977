package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Each subclass fixes spanType to a distinct code from 0 to 6; no subclass uses 0-6 twice, so the
 * code alone identifies the subclass.
 */
sealed class ComposeSpan(
    val spanId: Int,
    val composableName: String,
    val spanType: Int,
    val timeCapture: EventTimeMetricCapture
) {

    /**
     * Only screen spans carry shouldShowAsScreen; the other kinds pass just id, name and capture.
     */
    class ScreenSpan(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
        val shouldShowAsScreen: Boolean
    ) : ComposeSpan(spanId, composableName, 0, timeCapture)

    class DrawSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 6, timeCapture)

    class UpdateSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 4, timeCapture)

    class CompositionSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 3, timeCapture)

    class MeasureSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 2, timeCapture)

    class LaunchSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 1, timeCapture)

    class LayoutSpan(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 5, timeCapture)
}
