package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangsMonitor
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory

/** Makes the UI trace of a trace id, with a hang monitor of its own and, where web views are traced, their handler. */
internal class UiTraceFactory(
    private val webViewTraceHandlerFactory: ParameterizedFactory<WebViewTraceHandler?, Long>?,
    private val uiHangsMonitorFactory: Factory<UiHangsMonitor>,
) : ParameterizedFactory<UiTrace, Long> {
    /**
     * Every trace gets a fresh hang monitor, so frame gaps never carry over between traces. The
     * web view handler is null when no factory is given.
     */
    override fun create(id: Long) =
        UiTrace(UiTraceCacheModel(id), uiHangsMonitorFactory.create(), webViewTraceHandlerFactory?.create(id))
}
