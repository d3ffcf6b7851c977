package com.instabug.apm.webview.webview_trace.model.event

/** An event that may start a web view trace in the UI trace [uiTraceId]. */
internal interface TraceStartEvent {
    val uiTraceId: Long
    val isEnabled: Boolean

    /**
     * Gives the same answer as isEnabled unless an implementer overrides this.
     */
    fun startsTrace(): Boolean = isEnabled
}
