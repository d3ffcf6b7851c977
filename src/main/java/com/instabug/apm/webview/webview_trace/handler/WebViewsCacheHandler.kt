package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

/** The stored web view traces, each under the UI trace it was taken in. */
internal interface WebViewsCacheHandler {
    fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long
    fun findSessionId(uiTraceId: Long): String?
    fun getTracesByUiTraceId(uiTraceId: Long): List<WebViewCacheModel>?
    fun deleteExcessTracesForSession(sessionId: String, maxCount: Int): Int
    /**
     * Unlike deleteExcessTracesForSession, this limit is not bound to one session.
     */
    fun deleteExcessTraces(maxCount: Int): Int
    /**
     * Removes every stored trace, regardless of UI trace or session.
     */
    fun deleteAll()
}
