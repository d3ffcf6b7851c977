package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * A web view callback as a trace event: its [type] code and time. A web view callback's event is
 * timed ([timed]): it counts for the gaps between callbacks and moves the trace's end. A copy
 * handed back by a flow to be recorded again is one level deeper and, when [enabled], ends the
 * trace it was taken from.
 */
internal open class TraceEvent(
    private val type: Int,
    private val timeCapture: EventTimeMetricCapture,
    private val beginning: Boolean = false,
    private val timed: Boolean = true,
    private val order: Int = 0,
) {
    /**
     * Null on an event built directly. Only a copy carries a flag, and only true makes it active
     * or end the trace; false and null both do neither.
     */
    private var enabled: Boolean? = null
    private var depth = 0

    /**
     * Copies everything except the flag and the depth. For example, a copy of a copy of a directly
     * built event has depth 2.
     */
    constructor(from: TraceEvent, enabled: Boolean?) : this(from.type, from.timeCapture, from.beginning, from.timed, from.order) {
        this.enabled = enabled
        depth = from.depth + 1
    }

    open fun copyWith(enabled: Boolean?): TraceEvent = TraceEvent(this, enabled)

    open val isActive: Boolean
        get() = enabled == true

    fun getType(): Int = type

    fun getTimeCapture(): EventTimeMetricCapture = timeCapture

    fun isDurationEvent(): Boolean = timed

    fun updatesTimeCapture(): Boolean = timed

    fun depth(): Int = depth

    fun endsTrace(): Boolean = enabled == true
}
