package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class FullScreenEvent : TraceEvent {

    val isFullScreen: Boolean


    /**
     * Without a time capture, one is made when the event is built; order defaults to 0.
     */
    constructor(isFullScreen: Boolean, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(), order: Int = 0)
            : super(11 /* event type */, timeCapture, false, false, order) {
        this.isFullScreen = isFullScreen
    }

    /**
     * Keeps isFullScreen from the source, so a copy differs only in what the superclass does with enabled.
     */
    constructor(from: FullScreenEvent, enabled: Boolean?) : super(from, enabled) {
        this.isFullScreen = from.isFullScreen
    }

    /**
     * Returns the subtype, so callers keep isFullScreen without a cast.
     */
    override fun copyWith(enabled: Boolean?): FullScreenEvent {
        return FullScreenEvent(this, enabled)
    }

}
