/*
 * Folds a stream of trace events into at most one WebViewTraceModel. Each event is first offered
 * to flows, and only accepted events can touch the model. The model is created on the first
 * accepted TraceStartEvent while none exists, and later accepted events update it. Whatever
 * flows.capture() yields after each call is returned so the caller can feed it back in. vitalsFlow
 * is only asked whether it is valid.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.flow.EventFlow
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.FullScreenEvent
import com.instabug.apm.webview.webview_trace.model.event.LoadEvent
import com.instabug.apm.webview.webview_trace.model.event.NamedValueEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceStartEvent

/**
 * This class is responsible for aggregate webview trace related events.
 * Can hold one trace use it with care
 */
internal class TraceAggregator(
    private val flows: EventFlow,
    private val vitalsFlow: EventFlow
) {
    /**
     * Stays null until an accepted TraceStartEvent arrives and is never reset here, so one
     * aggregator serves one trace.
     */
    private var currentTrace: WebViewTraceModel? = null

    fun isVitalsEnabled(): Boolean {
        return vitalsFlow.isValid()
    }

    fun handleEvent(event: TraceEvent): TraceEvent? {
        // flows.capture() is still returned when process rejects the event.
        if (flows.process(event)) {
            if (currentTrace == null && event is TraceStartEvent) {
                currentTrace = WebViewTraceModel(event.uiTraceId, firstEventTimeCapture = event.getTimeCapture())
            }
            // Accepted events that arrive before any start event are dropped, because no model
            // exists yet.
            currentTrace?.let {
                applyEvent(it, event)
            }
        }
        return flows.capture()
    }

    fun getCurrentTrace() = this.currentTrace;

    /**
     * False while no model exists or while no full screen value has been set on it.
     */
    val hasActiveTrace: Boolean
        get() = currentTrace?.hasFullScreen() ?: false

    private fun applyEvent(model: WebViewTraceModel, event: TraceEvent) {
        // Only events that opt in move lastEventTimeCapture; all others leave it at its earlier
        // value.
        if (event.updatesTimeCapture()) {
            model.lastEventTimeCapture = event.getTimeCapture()
        }

        when (event) {
            is LoadEvent -> applyNameEvent(model, event)
            is NamedValueEvent -> applyAttributeEvent(model, event)
            is FullScreenEvent -> applyFullScreenEvent(model, event)
        }
    }

    private fun applyNameEvent(model: WebViewTraceModel, event: LoadEvent) {
        // The first LoadEvent name wins, and later loads leave the url as it is.
        if (model.url == null) model.url = event.name
    }

    /**
     * The vitals map is created on first use, and a repeated name overwrites its value: cls 0.1
     * followed by cls 0.2 leaves 0.2.
     */
    private fun applyAttributeEvent(model: WebViewTraceModel, event: NamedValueEvent) {
        (model.vitals ?: HashMap<String, Double>().also { model.vitals = it })[event.name] =
            event.value
    }

    private fun applyFullScreenEvent(model: WebViewTraceModel, event: FullScreenEvent) {
        // The first value sticks, true or false: hasFullScreen is true once either is set, so a
        // later full screen event does not replace it.
        if (!model.hasFullScreen()) {
            model.fullScreen = event.isFullScreen
        }
    }
}
