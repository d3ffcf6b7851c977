package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

/** Keeps the finished web view traces, each with the id of its UI trace. */
internal interface TraceSink {
    /**
     * The UI trace id ties each stored trace to its UI trace.
     */
    fun saveWebViewTrace(model: WebViewCacheModel, uiTraceId: Long)

    /** Drops every kept trace with its counts. */
    fun clear()
}
