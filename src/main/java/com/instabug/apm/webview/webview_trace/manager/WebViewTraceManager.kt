package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/** Hands the web views' events to the web view trace handlers of the running UI traces. */
interface WebViewTraceManager {
    /**
     * Registered handlers get the web views' events; refreshState drops them when traces are off.
     */
    fun registerListener(listener: WebViewTraceHandler)
    fun unregisterListener(listener: WebViewTraceHandler)

    /** The app's switch of web view traces. */
    fun setEnabled(enabled: Boolean)

    /** Drops the handlers and the stored traces when web view traces are off. */
    fun refreshState()
}
