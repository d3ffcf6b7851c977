package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class TapEvent : TraceEvent, TraceStartEvent {

    private val startTimeMicro: Long
    override val startTime: Long
        get() = startTimeMicro

    /**
     * Never assigned after construction, so isEnabled here is always false whatever copyWith
     * receives.
     */
    private var enabled: Boolean = false

    override val isEnabled: Boolean
        get() = enabled


    constructor(
        startTimeMicro: Long,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        3, // event type
        timeCapture,
        beginning = true,
        order = order,
    ) {
        this.startTimeMicro = startTimeMicro
    }

    /**
     * Copies startTime from the source; whatever enabled value is passed goes only to the
     * superclass constructor.
     */
    constructor(from: TapEvent, enabled: Boolean?) : super(from, enabled) {
        this.startTimeMicro = from.startTime
    }

    override fun copyWith(enabled: Boolean?): TapEvent {
        return TapEvent(this, enabled)
    }


}
