package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

internal class FlagEvent : TraceEvent {

    private val primaryFlag: Boolean
    val secondaryFlag: Boolean


    constructor(
        primaryFlag: Boolean,
        secondaryFlag: Boolean,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        5, // event type
        timeCapture,
        beginning = false,
        order = order,
    ) {
        this.primaryFlag = primaryFlag
        this.secondaryFlag = secondaryFlag
    }

    /**
     * Copies both flags, so a copy made by copyWith stays active whenever the source's primaryFlag
     * is set.
     */
    constructor(from: FlagEvent, enabled: Boolean?) : super(from, enabled) {
        this.primaryFlag = from.primaryFlag
        this.secondaryFlag = from.secondaryFlag
    }

    override fun copyWith(enabled: Boolean?): FlagEvent {
        return FlagEvent(this, enabled)
    }

    /**
     * A set primaryFlag keeps the event active even when the superclass would report it inactive.
     */
    override val isActive: Boolean
        get() = super.isActive || primaryFlag

}
