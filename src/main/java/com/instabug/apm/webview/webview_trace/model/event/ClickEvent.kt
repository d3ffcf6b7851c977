package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class ClickEvent : TraceEvent, TraceStartEvent {

    private val startTimeMicro: Long
    override val startTime: Long
        get() = startTimeMicro

    /**
     * Never set after construction, so isEnabled for click events is always false.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        startTimeMicro: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        1, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.startTimeMicro = startTimeMicro
    }

    /**
     * Only startTime comes from the source; the enabled argument goes to the superclass alone.
     */
    constructor(from: ClickEvent, enabled: Boolean?) : super(from, enabled) {
        this.startTimeMicro = from.startTime
    }

    override fun copyWith(enabled: Boolean?): ClickEvent {
        return ClickEvent(this, enabled)
    }

}
