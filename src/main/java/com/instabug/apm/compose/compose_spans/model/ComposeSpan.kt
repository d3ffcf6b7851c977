/*
 * Models each Compose lifecycle event as a span that carries an id, a composable name, a numeric
 * type and a time capture. Each subclass fixes its own type number, so callers cannot choose it.
 * Types 0 to 5 follow the phase order: composition start and end, measuring-and-layout start and
 * end, then rendering start and end. These match the slot indices used by ComposeSpanCacheMapper.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

sealed class ComposeSpan(
    val spanId: Int,
    val composableName: String,
    val spanType: Int,
    val timeCapture: EventTimeMetricCapture
) {

    /**
     * Only a composition start carries shouldShowAsScreen; the other kinds pass just id, name and
     * capture.
     */
    class CompositionStarted(
        spanId: Int,
        composableName: String,
        timeCapture: EventTimeMetricCapture,
        val shouldShowAsScreen: Boolean
    ) : ComposeSpan(spanId, composableName, 0, timeCapture)

    /**
     * Type 6 lies outside the six slots of ComposeSpanCaptures, so setCapture would ignore it.
     */
    class Disposed(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 6, timeCapture)

    class RenderingStarted(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 4, timeCapture)

    class MeasuringAndLayoutEnded(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 3, timeCapture)

    class MeasuringAndLayoutStarted(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 2, timeCapture)

    class CompositionEnded(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 1, timeCapture)

    class RenderingEnded(spanId: Int, composableName: String, timeCapture: EventTimeMetricCapture) :
        ComposeSpan(spanId, composableName, 5, timeCapture)
}
