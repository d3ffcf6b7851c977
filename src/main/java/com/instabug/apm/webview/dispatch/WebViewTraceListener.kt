/*
 * Declares the web view events that traces are built from: page start, finish, commit and render,
 * resource requests, responses and errors, navigation requests, and title and icon arrival. The
 * dispatcher implements it to fan events out, and the handlers registered with it implement it to
 * receive them.
 */
package com.instabug.apm.webview.dispatch

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The callbacks of a host app's web views, each with the id of the web view it came from
 * ([sessionId]) and the time it came at.
 */
interface WebViewTraceListener {
    /**
     * The page callbacks take a non-null WebView.
     */
    fun onPageStarted(sessionId: Long, webView: WebView, url: String?, headers: Map<String, String>?, timeCapture: EventTimeMetricCapture)
    fun onPageFinished(sessionId: Long, webView: WebView, url: String?, timeCapture: EventTimeMetricCapture)
    /**
     * The content type arrives as raw bytes, not as a string.
     */
    fun onResponseBody(sessionId: Long, webView: WebView, url: String?, contentType: ByteArray?, timeCapture: EventTimeMetricCapture)
    fun onPageCommitVisible(sessionId: Long, webView: WebView, timeCapture: EventTimeMetricCapture)
    fun onPageRendered(sessionId: Long, webView: WebView, timeCapture: EventTimeMetricCapture)
    /**
     * From here on the view, request and other values may be null, as the WebView client hands
     * them over.
     */
    fun onResourceRequested(sessionId: Long, view: WebView?, request: WebResourceRequest?, timeCapture: EventTimeMetricCapture)
    fun onPageIconReceived(sessionId: Long, view: WebView?, url: String?, favicon: Bitmap?, timeCapture: EventTimeMetricCapture)
    fun onPageTitleReceived(sessionId: Long, view: WebView?, title: String?, timeCapture: EventTimeMetricCapture)
    fun onResourceError(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, error: WebResourceError?, timeCapture: EventTimeMetricCapture
    )
    fun onResourceResponse(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?, timeCapture: EventTimeMetricCapture
    )
    fun onNavigationRequested(
        sessionId: Long, view: WebView?, request: WebResourceRequest?, isNativeSdk: Boolean, timeCapture: EventTimeMetricCapture
    )
}
