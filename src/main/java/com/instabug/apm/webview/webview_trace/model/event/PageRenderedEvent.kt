package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Type code 3, marked as a beginning. startsTrace reads the local flag, while a copy's endsTrace
 * and isActive follow the enabled value the superclass stored.
 */
internal class PageRenderedEvent : TraceEvent, TraceStartEvent {

    override val uiTraceId: Long

    /**
     * Never assigned after construction, so isEnabled here is always false whatever copyWith
     * receives.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        uiTraceId: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        3, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.uiTraceId = uiTraceId
    }

    /**
     * Copies uiTraceId from the source; whatever enabled value is passed goes only to the
     * superclass constructor.
     */
    constructor(from: PageRenderedEvent, enabled: Boolean?) : super(from, enabled) {
        this.uiTraceId = from.uiTraceId
    }

    /**
     * A copy sits one level deeper than its source, as counted by TraceEvent's depth.
     */
    override fun copyWith(enabled: Boolean?): PageRenderedEvent {
        return PageRenderedEvent(this, enabled)
    }


}
