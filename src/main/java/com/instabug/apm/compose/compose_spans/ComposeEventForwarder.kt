package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.model.ComposeSpan
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Turns each composition callback into a span event for the repository. The span class for each
 * callback is fixed by the repository's state machine: ScreenSpan starts a span, LayoutSpan closes
 * it, DrawSpan discards or flushes it, and every other type only records a capture.
 */
class ComposeEventForwarder(private val repository: ComposeSpansRepository) : ComposeEventListener {
    override fun onCompositionEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.LaunchSpan(spanId, screenName, timeMetricCapture))
    }

    override fun onCompositionStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
        shouldShowAsScreen: Boolean
    ) {
        // This is the only event that opens a span, so it must carry the flag that decides whether
        // the span shows as a screen.
        repository.addEvent(
            ComposeSpan.ScreenSpan(
                spanId, screenName, timeMetricCapture, shouldShowAsScreen
            )
        )
    }

    override fun onDispose(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        // On dispose the repository ends the span under this key, so a span still pending is sent
        // with whatever captures it has.
        repository.addEvent(ComposeSpan.DrawSpan(spanId, screenName, timeMetricCapture))
    }

    override fun onMeasuringAndLayoutEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.CompositionSpan(spanId, screenName, timeMetricCapture))
    }

    override fun onMeasuringAndLayoutStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.MeasureSpan(spanId, screenName, timeMetricCapture))
    }

    override fun onRenderingEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        // Rendering end is the final capture; the repository updates the span with it and then
        // sends it.
        repository.addEvent(ComposeSpan.LayoutSpan(spanId, screenName, timeMetricCapture))
    }

    override fun onRenderingStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.UpdateSpan(spanId, screenName, timeMetricCapture))
    }
}
