package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/** Hands the web views' events to the web view trace handlers of the running UI traces. */
interface WebViewTraceManager {
    fun registerListener(listener: WebViewTraceHandler)
    fun unregisterListener(listener: WebViewTraceHandler)
}
