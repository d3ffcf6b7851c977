package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/** One rule over a web view's stream of trace events. */
internal interface EventFlow {
    /** Whether the rule accepts [event]. */
    fun process(event: TraceEvent): Boolean

    /** The event that the rule hands back to be recorded again, if any. */
    fun capture(): TraceEvent?

    fun isValid(): Boolean
}
