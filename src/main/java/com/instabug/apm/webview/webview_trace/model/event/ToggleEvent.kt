package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class ToggleEvent : TraceEvent {

    val flag: Boolean


    constructor(flag: Boolean, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(), order: Int = 0)
            : super(11 /* event type */, timeCapture, false, false, order) {
        this.flag = flag
    }

    /**
     * Keeps flag from the source, so a copy differs only in what the superclass does with enabled.
     */
    constructor(from: ToggleEvent, enabled: Boolean?) : super(from, enabled) {
        this.flag = from.flag
    }

    override fun copyWith(enabled: Boolean?): ToggleEvent {
        return ToggleEvent(this, enabled)
    }

}
