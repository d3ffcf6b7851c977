/*
 * Marks the load of a page in a webview trace as event type 0, carrying the UI trace id and an
 * optional name. Both constructors set the local enabled flag to true. copyWith therefore yields a
 * copy whose isEnabled is still true, and the enabled argument goes only to the superclass.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class LoadEvent : TraceEvent, TraceStartEvent {

    val name: String?

    override val uiTraceId: Long

    private val enabled: Boolean

    override val isEnabled: Boolean
        get() = enabled

    /**
     * beginning and order are handed to the superclass unchanged; by default they are false and 0.
     */
    constructor(
        uiTraceId: Long,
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
        this.uiTraceId = uiTraceId
        this.name = name
    }

    /**
     * The copy keeps the source's uiTraceId and name.
     */
    constructor(from: LoadEvent, enabled: Boolean?) : super(from, enabled) {
        this.enabled = true // enable unconditionally
        this.uiTraceId = from.uiTraceId
        this.name = from.name
    }

    override fun copyWith(enabled: Boolean?): LoadEvent {
        return LoadEvent(this, enabled)
    }

}
