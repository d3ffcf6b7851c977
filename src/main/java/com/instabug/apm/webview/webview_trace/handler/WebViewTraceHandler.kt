package com.instabug.apm.webview.webview_trace.handler

/** Traces the web views shown during one UI trace. */
interface WebViewTraceHandler {
    /** Ends the web view traces of its UI trace. */
    fun clearTrace()
}
