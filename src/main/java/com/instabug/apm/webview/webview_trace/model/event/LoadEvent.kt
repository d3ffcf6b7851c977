package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class LoadEvent : TraceEvent, TraceStartEvent {

    val name: String?

    private val startTimeMicro: Long
    override val startTime: Long
        get() = startTimeMicro

    private val enabled: Boolean

    override val isEnabled: Boolean
        get() = enabled

    /**
     * Unlike the other start events, beginning defaults to false and must be passed explicitly.
     */
    constructor(
        startTimeMicro: Long,
        name: String?,
        timeCapture: EventTimeMetricCapture,
        beginning: Boolean = false,
        order: Int = 0,
    ) : super(
        0, // event type
        timeCapture,
        beginning = beginning,
        order = order,
    ) {
        enabled = true
        this.startTimeMicro = startTimeMicro
        this.name = name
    }

    constructor(from: LoadEvent, enabled: Boolean?) : super(from, enabled) {
        // The enabled argument is ignored here, so every copy of a load event reports isEnabled as
        // true.
        this.enabled = true // enable unconditionally
        this.startTimeMicro = from.startTime
        this.name = from.name
    }

    override fun copyWith(enabled: Boolean?): LoadEvent {
        return LoadEvent(this, enabled)
    }

}
