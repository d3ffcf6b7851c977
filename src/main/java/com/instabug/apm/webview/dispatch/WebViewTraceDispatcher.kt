/*
 * Callbacks are never delivered on the caller's thread. Each one becomes a single task on the web
 * view traces' executor. That task walks the listener set as it stands when the task runs, not
 * when the callback arrived. A listener added or removed between those two moments can therefore
 * hear, or miss, callbacks that were already queued.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.di.WebViewTraceServiceLocator
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Where the host app's web view clients hand their callbacks: each one goes to every listener
 * added, the web view trace handlers of the running UI traces.
 */
object WebViewTraceDispatcher : WebViewTraceListener {
    /**
     * A copy-on-write set holds no duplicates and lets a running task iterate undisturbed while
     * other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArraySet<WebViewTraceListener>()

    /**
     * Adding a listener that is already present has no effect.
     */
    fun addListener(listener: WebViewTraceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: WebViewTraceListener) {
        listeners.remove(listener)
    }

    /** The listeners hear each callback on the web view traces' executor, in the order they came. */
    private fun each(callback: WebViewTraceListener.() -> Unit) =
        WebViewTraceServiceLocator.getExecutor().execute { listeners.forEach(callback) }

    /**
     * The time capture is supplied by the caller, so it records when the web view callback fired,
     * not when a listener runs on the executor. The queued task holds the WebView and other
     * arguments until it runs.
     */
    override fun onPageStarted(sessionId: Long, webView: WebView, url: String?, headers: Map<String, String>?, timeCapture: EventTimeMetricCapture) =
        each { onPageStarted(sessionId, webView, url, headers, timeCapture) }

    override fun onPageFinished(sessionId: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture) =
        each { onPageFinished(sessionId, webView, url, timeCapture) }

    override fun onResponseBody(sessionId: Long, webView: WebView, url: String?, contentType: ByteArray?, timeCapture: EventTimeMetricCapture) =
        each { onResponseBody(sessionId, webView, url, contentType, timeCapture) }

    override fun onPageCommitVisible(sessionId: Long, webView: WebView, timeCapture: EventTimeMetricCapture) =
        each { onPageCommitVisible(sessionId, webView, timeCapture) }

    override fun onPageRendered(sessionId: Long, webView: WebView, timeCapture: EventTimeMetricCapture) =
        each { onPageRendered(sessionId, webView, timeCapture) }

    /**
     * From here on the caller may pass a null view or request, and listeners receive them
     * unchanged.
     */
    override fun onResourceRequested(sessionId: Long, view: WebView?, request: WebResourceRequest?, timeCapture: EventTimeMetricCapture) =
        each { onResourceRequested(sessionId, view, request, timeCapture) }

    override fun onPageIconReceived(sessionId: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: EventTimeMetricCapture) =
        each { onPageIconReceived(sessionId, view, url, favicon, timeCapture) }

    override fun onPageTitleReceived(sessionId: Long, view: WebView?, title: String?, timeCapture: EventTimeMetricCapture) =
        each { onPageTitleReceived(sessionId, view, title, timeCapture) }

    override fun onResourceError(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, error: WebResourceError?, timeCapture: EventTimeMetricCapture
    ) = each { onResourceError(sessionId, view, request, error, timeCapture) }

    override fun onResourceResponse(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?, timeCapture: EventTimeMetricCapture
    ) = each { onResourceResponse(sessionId, view, request, response, timeCapture) }

    override fun onNavigationRequested(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, isNativeSdk: Boolean, timeCapture: EventTimeMetricCapture
    ) = each { onNavigationRequested(sessionId, view, request, isNativeSdk, timeCapture) }
}
