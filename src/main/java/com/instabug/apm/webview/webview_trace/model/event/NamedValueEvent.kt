/*
 * Carries a named numeric value as trace event type 10. copyWith keeps the same name and value and
 * passes enabled to the superclass.
 */
package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class NamedValueEvent : TraceEvent {

    val name: String

    val value: Double


    /**
     * The default time capture is created when the event is constructed. The two false flags are
     * passed positionally to the superclass.
     */
    constructor(name: String, value: Double, timeCapture: EventTimeMetricCapture = EventTimeMetricCapture(), order: Int = 0)
            : super(10 /* event type */, timeCapture, false, false, order) {
        this.name = name
        this.value = value
    }

    constructor(from: NamedValueEvent, enabled: Boolean?) : super(from, enabled) {
        this.name = from.name
        this.value = from.value
    }

    override fun copyWith(enabled: Boolean?): NamedValueEvent {
        return NamedValueEvent(this, enabled)
    }

}
