/*
 * Turns the web view client callbacks into trace events and records them through the repository
 * for the given session, tagging each event type that takes one with the UI trace id this tracker
 * was built for. Page start and page finish record a load event with a sanitized URL, try to
 * record a size event, and queue the web vitals bridge on the main thread. The flag that queued
 * work sets decides whether a later title callback injects a vitals listener. Size events are
 * recorded only while the repository says the session is not yet tracing. Clearing removes the
 * whole UI trace on the web view executor.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.webview.vital.VitalListener
import com.instabug.apm.webview.vital.WebVitalsBridge
import com.instabug.apm.webview.webview_trace.model.event.FullScreenEvent
import com.instabug.apm.webview.webview_trace.model.event.LoadEvent
import com.instabug.apm.webview.webview_trace.model.event.NavigationEvent
import com.instabug.apm.webview.webview_trace.model.event.PageCommitVisibleEvent
import com.instabug.apm.webview.webview_trace.model.event.PageRenderedEvent
import com.instabug.apm.webview.webview_trace.model.event.ResponseBodyEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.util.UrlSanitizer
import com.instabug.apm.webview.webview_trace.util.WebViewSizeChecker
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

internal class WebViewEventTracker(
    private val uiTraceId: Long,
    private val repository: WebViewTraceRepository,
    private val sizeEventResolver: WebViewSizeChecker,
    private val javaScriptInterface: WebVitalsBridge,
    private val vitalsListenerFactory: ParameterizedFactory<VitalListener, Long>,
    private val webViewExecutor: Executor,
    private val mainThreadExecutor: Executor,
    private val urlSanitizer: UrlSanitizer
) : WebViewTraceHandler {

    /**
     * Written only inside tasks run by mainThreadExecutor in checkJsInterface, and read by
     * attachVitalListener on the thread that delivers the callback. It stays false until a page
     * start or finish task has run and attachWebVitals returned true. Each later start or finish
     * overwrites it with the newest result.
     */
    private var jsInterfaceInjected = false

    override fun onPageStarted(
        sessionId: Long,
        webView: WebView,
        url: String?,
        headers: Map<String, String>?,
        timeCapture: EventTimeMetricCapture
    ) {
        // Start and finish share one path, so both are stored as the same LoadEvent type and
        // differ only in their time capture.
        trackPageEvent(sessionId, webView, url, timeCapture)
    }

    override fun onPageFinished(
        sessionId: Long,
        webView: WebView,
        url: String?,
        timeCapture: EventTimeMetricCapture
    ) {
        trackPageEvent(sessionId, webView, url, timeCapture)
    }

    private fun trackPageEvent(
        sessionId: Long,
        view: WebView,
        url: String?,
        capture: EventTimeMetricCapture
    ) {
        // The URL goes through the sanitizer before it is stored, and a null URL is passed to it
        // unchanged.
        addEvent(sessionId, LoadEvent(uiTraceId, urlSanitizer(url), capture))
        resolveWebViewSize(view, sessionId)
        // This only queues work on the main thread, so it returns before the bridge has attached
        // and before jsInterfaceInjected changes.
        checkJsInterface(view)
    }


    override fun onResponseBody(
        sessionId: Long,
        webView: WebView,
        url: String?,
        contentType: ByteArray?,
        timeCapture: EventTimeMetricCapture
    ) {
        // Only the timing is stored. The URL and content type are not recorded.
        addEvent(sessionId, ResponseBodyEvent(uiTraceId, timeCapture))
    }

    override fun onPageCommitVisible(
        sessionId: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture
    ) {
        addEvent(sessionId, PageCommitVisibleEvent(uiTraceId, timeCapture))
    }

    /**
     * This returns repository.isVitalsEnabled, and only a true result lets vitals be attached.
     */
    private fun isVitalsEnabled(sessionId: Long): Boolean {
        return repository.isVitalsEnabled(sessionId)
    }

    override fun onPageRendered(
        sessionId: Long,
        webView: WebView,
        timeCapture: EventTimeMetricCapture
    ) {
        addEvent(sessionId, PageRenderedEvent(uiTraceId, timeCapture))
    }

    override fun onResourceRequested(
        sessionId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        timeCapture: EventTimeMetricCapture
    ) {
        // The size check needs a view, but the event below is recorded even when the view is null.
        view?.let {
            resolveWebViewSize(it, sessionId)
        }
        // Only the event type and timing are stored. The request itself is not recorded.
        addEvent(sessionId, TraceEvent(4, timeCapture))
    }

    override fun onPageIconReceived(
        sessionId: Long,
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, sessionId)
        }
        addEvent(sessionId, TraceEvent(6, timeCapture))
    }

    override fun onPageTitleReceived(
        sessionId: Long,
        view: WebView?,
        title: String?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, sessionId)
        }
        addEvent(sessionId, TraceEvent(7, timeCapture))
        // Runs after the title event is recorded. A listener is attached only if there is a view,
        // vitals are enabled for the session and an earlier bridge attach succeeded.
        attachVitalListener(sessionId, view)
    }

    override fun onResourceError(
        sessionId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, sessionId)
        }
        addEvent(sessionId, TraceEvent(8, timeCapture))
    }

    override fun onResourceResponse(
        sessionId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?,
        timeCapture: EventTimeMetricCapture
    ) {
        view?.let {
            resolveWebViewSize(it, sessionId)
        }
        addEvent(sessionId, TraceEvent(9, timeCapture))
    }

    override fun onNavigationRequested(
        sessionId: Long,
        view: WebView?,
        request: WebResourceRequest?,
        isNativeSdk: Boolean,
        timeCapture: EventTimeMetricCapture
    ) {
        // A null request counts as no gesture. Unlike the other events, this one carries no UI
        // trace id.
        val event = NavigationEvent(request?.hasGesture() ?: false, isNativeSdk, timeCapture)
        addEvent(sessionId, event)
    }

    override fun clearTrace() {
        // Removal is asynchronous, so clearTrace returns before the rows are gone. It removes by
        // uiTraceId for all sessions at once.
        webViewExecutor.execute {
            repository.removeTrace(uiTraceId)
        }
    }

    private fun checkJsInterface(view: WebView) {
        mainThreadExecutor.execute {
            jsInterfaceInjected = javaScriptInterface.attachWebVitals(view)
        }
    }

    private fun dispatchVitalListener(view: WebView, listener: VitalListener) {
        mainThreadExecutor.execute {
            javaScriptInterface.injectScript(view, listener)
        }
    }

    /**
     * The chain stops at the first null. There is no event when tracing has already started for
     * the session, when either dimension is 0, or when isLargeCategory returns null. Exceptions are
     * reported, not thrown, so callbacks keep running.
     */
    private fun resolveWebViewSize(view: WebView, sessionId: Long) {
        runCatching {
            // For example, a 1080 by 0 view fails hasValidSize, so the chain stops and nothing is
            // recorded.
            sessionId.takeIf { isTraceNotStarted(it) }
                ?.let { view.takeIf { hasValidSize(it) } }
                ?.let { resolveSize(it) }
                ?.let { createSizeEvent(it) }
                ?.let { addEvent(sessionId, it) }
        }.onFailure {
            IBGDiagnostics.reportNonFatal(it, "Error while resolving WebViewSize")
        }
    }


    private fun isTraceNotStarted(sessionId: Long): Boolean {
        return !repository.isTracing(sessionId)
    }

    private fun hasValidSize(view: WebView): Boolean {
        // A zero dimension, as before layout, means there is no size to classify yet.
        return view.width != 0 && view.height != 0
    }

    private fun createSizeEvent(isFullScreen: Boolean) = FullScreenEvent(isFullScreen)

    private fun addEvent(sessionId: Long, event: TraceEvent) {
        // Every event passes through here, and the repository decides how it is stored per
        // session.
        repository.recordEvent(sessionId, event)
    }

    /**
     * A null result means there is nothing to record. Otherwise the Boolean becomes a FullScreenEvent.
     */
    private fun resolveSize(view: WebView): Boolean? {
        return sizeEventResolver.isLargeCategory(view.width, view.height)
    }

    private fun attachVitalListener(sessionId: Long, view: WebView?) {
        // The null check comes first, so the repository is only asked about vitals when there is a
        // view to inject into.
        if (view != null && isVitalsEnabled(sessionId) && jsInterfaceInjected) {
            val listener = vitalsListenerFactory.create(sessionId)
            dispatchVitalListener(view, listener)
        }
    }

}
