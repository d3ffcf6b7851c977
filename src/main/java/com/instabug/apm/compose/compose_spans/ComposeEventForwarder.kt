/*
 * Adapts the dispatcher's listener callbacks to the repository: each callback wraps its spanId,
 * screenName and capture in the matching ComposeSpan subtype and passes it straight to addEvent.
 * No state, filtering or threading is kept here, so events reach the repository in the order and
 * on the thread the dispatcher calls them. All pairing by span id and name happens in the
 * repository.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.model.ComposeSpan
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Turns each composition callback into a span event for the repository. The span class for each
 * callback is fixed by the repository's state machine: CompositionStarted starts a span,
 * RenderingEnded closes it, Disposed discards or flushes it, and every other type only records a
 * capture.
 */
class ComposeEventForwarder(private val repository: ComposeSpansRepository) : ComposeEventListener {
    override fun onCompositionEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.CompositionEnded(spanId, screenName, timeMetricCapture))
    }

    /**
     * Only this callback carries shouldShowAsScreen; the repository keeps that flag only when its
     * configuration allows tracing.
     */
    override fun onCompositionStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture,
        shouldShowAsScreen: Boolean
    ) {
        repository.addEvent(
            ComposeSpan.CompositionStarted(
                spanId, screenName, timeMetricCapture, shouldShowAsScreen
            )
        )
    }

    /**
     * The Disposed event adds no capture; the repository uses it only to close and save any span
     * pending under the same id and name.
     */
    override fun onDispose(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.Disposed(spanId, screenName, timeMetricCapture))
    }

    override fun onMeasuringAndLayoutEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.MeasuringAndLayoutEnded(spanId, screenName, timeMetricCapture))
    }

    override fun onMeasuringAndLayoutStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.MeasuringAndLayoutStarted(spanId, screenName, timeMetricCapture))
    }

    /**
     * The repository records this capture before it closes the span, so the capture is part of the
     * saved span.
     */
    override fun onRenderingEnded(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.RenderingEnded(spanId, screenName, timeMetricCapture))
    }

    override fun onRenderingStarted(
        spanId: Int,
        screenName: String,
        timeMetricCapture: EventTimeMetricCapture
    ) {
        repository.addEvent(ComposeSpan.RenderingStarted(spanId, screenName, timeMetricCapture))
    }
}
