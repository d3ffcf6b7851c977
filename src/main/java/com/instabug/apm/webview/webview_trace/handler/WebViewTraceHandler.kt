package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.dispatch.WebViewTraceListener

/** Traces the web views shown during one UI trace. */
interface WebViewTraceHandler : WebViewTraceListener {
    /** Ends the web view traces of its UI trace. */
    fun clearTrace()
}
