package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Type code 2, marked as a beginning. As a TraceStartEvent, its startsTrace reads the local
 * isEnabled, not the enabled value handed to the superclass.
 */
internal class PageCommitVisibleEvent : TraceEvent, TraceStartEvent {

    override val uiTraceId: Long

    /**
     * This flag is never set from the constructor argument, so isEnabled is always false for
     * page commit visible events.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        uiTraceId: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        2, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.uiTraceId = uiTraceId
    }

    /**
     * Used by copyWith; only uiTraceId is copied here, and the local enabled flag keeps its
     * default of false.
     */
    constructor(from: PageCommitVisibleEvent, enabled: Boolean?) : super(from, enabled) {
        this.uiTraceId = from.uiTraceId
    }

    /**
     * The copy keeps the same uiTraceId, so it still belongs to the same UI trace.
     */
    override fun copyWith(enabled: Boolean?): PageCommitVisibleEvent {
        return PageCommitVisibleEvent(this, enabled)
    }

}
