package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Type code 1, marked as a beginning and tied to uiTraceId. startsTrace reads the local flag,
 * while a copy's endsTrace follows the enabled argument.
 */
internal class ResponseBodyEvent : TraceEvent, TraceStartEvent {

    override val uiTraceId: Long

    /**
     * Never set after construction, so isEnabled for response body events is always
     * false.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        uiTraceId: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        1, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.uiTraceId = uiTraceId
    }

    /**
     * Only uiTraceId comes from the source; the enabled argument goes to the superclass alone.
     */
    constructor(from: ResponseBodyEvent, enabled: Boolean?) : super(from, enabled) {
        this.uiTraceId = from.uiTraceId
    }

    /**
     * The copy keeps uiTraceId and is one level deeper than this event.
     */
    override fun copyWith(enabled: Boolean?): ResponseBodyEvent {
        return ResponseBodyEvent(this, enabled)
    }

}
