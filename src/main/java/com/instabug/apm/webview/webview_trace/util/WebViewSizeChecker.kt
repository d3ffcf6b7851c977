/*
 * Classifies a WebView as large when the size category computed from its width, height and the
 * current display metrics exceeds the configured partial-view percentage.
 */
package com.instabug.apm.webview.webview_trace.util

import android.util.DisplayMetrics
import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.library.diagnostics.IBGDiagnostics

internal class WebViewSizeChecker(
    private val screenDisplayMetricProvider: Provider<DisplayMetrics>,
    private val configurations: WebViewTraceConfiguration
) {

    fun isLargeCategory(width: Int, height: Int): Boolean? = try {
        val displayMetrics = screenDisplayMetricProvider()
        val sizeCategory =
            com.instabug.apm.util.ViewSizeUtils.sizeCategory(width.toDouble(), height.toDouble(), displayMetrics)
        sizeCategory > configurations.partialViewPercentage
    } catch (e: Exception) {
        // Any failure, including one from the metrics provider, is reported as non-fatal and
        // yields null, meaning undecided.
        IBGDiagnostics.reportNonFatal(e, "failed to resolve WebView size category")
        null
    }

}
