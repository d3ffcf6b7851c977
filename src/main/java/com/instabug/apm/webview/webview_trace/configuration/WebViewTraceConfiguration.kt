package com.instabug.apm.webview.webview_trace.configuration

/** The web view traces' settings. */
interface WebViewTraceConfiguration {
    /** Whether web views are traced. */
    fun getEnabled(): Boolean
}
