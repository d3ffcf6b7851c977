package com.instabug.apm.webview.webview_trace.model.event

import com.instabug.apm.model.EventTimeMetricCapture

/**
 * A navigation is never a trace's beginning: it has type code 5 and stays timed, since TraceEvent
 * defaults timed to true.
 */
internal class NavigationEvent : TraceEvent {

    private val hasGesture: Boolean
    val isNativeSdk: Boolean


    constructor(
        hasGesture: Boolean,
        isNativeSdk: Boolean,
        timeCapture: EventTimeMetricCapture,
        order: Int = 0,
    ) : super(
        5, // event type
        timeCapture,
        beginning = false,
        order = order,
    ) {
        this.hasGesture = hasGesture
        this.isNativeSdk = isNativeSdk
    }

    /**
     * Copies both flags, so a copy made by copyWith stays active whenever the source has a
     * gesture.
     */
    constructor(from: NavigationEvent, enabled: Boolean?) : super(from, enabled) {
        this.hasGesture = from.hasGesture
        this.isNativeSdk = from.isNativeSdk
    }

    /**
     * Returning the subclass keeps hasGesture and isNativeSdk on the copy, which sits one level
     * deeper than this event.
     */
    override fun copyWith(enabled: Boolean?): NavigationEvent {
        return NavigationEvent(this, enabled)
    }

    /**
     * A gesture keeps the event active even when the superclass would report it inactive.
     */
    override val isActive: Boolean
        get() = super.isActive || hasGesture

}
