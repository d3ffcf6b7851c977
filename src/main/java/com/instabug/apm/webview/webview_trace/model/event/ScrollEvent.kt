package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class ScrollEvent : TraceEvent, TraceStartEvent {

    private val startTimeMicro: Long
    override val startTime: Long
        get() = startTimeMicro

    /**
     * This flag is never set from the constructor argument, so isEnabled is always false for
     * scroll events.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        startTimeMicro: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        2, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.startTimeMicro = startTimeMicro
    }

    /**
     * Used by copyWith; only startTime is copied here, and the local enabled flag keeps its
     * default of false.
     */
    constructor(from: ScrollEvent, enabled: Boolean?) : super(from, enabled) {
        this.startTimeMicro = from.startTime
    }

    override fun copyWith(enabled: Boolean?): ScrollEvent {
        return ScrollEvent(this, enabled)
    }

}
