package com.instabug.apm.webview.vital

import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.instabug.library.util.DeviceStateProvider

/**
 * A helper class to inject and collect Web Vital metrics from Web Pages.
 * The metrics are delivered through a WebView JavaScript interface.
 */
internal class WebVitalsBridge : VitalListener {

    private var listener: VitalListener? = null

    /**
     * Attaches this bridge only if JavaScript execution is enabled on the WebView and the OS is O+.
     */
    fun attachWebVitals(
        webView: WebView
    ): Boolean {
        // Both the JavaScript setting and the OS level are checked here and again in injectScript,
        // so the interface is never registered when the script could not run.
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            // The name "IBGVitals" must match the object the injected script calls; renaming one
            // side alone silently drops every metric.
            webView.addJavascriptInterface(this, "IBGVitals")

            return true
        }

        return false
    }

    @JavascriptInterface
    override fun onCls(value: Double) {
        // Until injectScript stores a listener, incoming values are dropped rather than queued.
        listener?.onCls(value)
    }

    @JavascriptInterface
    override fun onFid(value: Double) {
        listener?.onFid(value)
    }

    @JavascriptInterface
    override fun onLCP(value: Double) {
        listener?.onLCP(value)
    }

    fun injectScript(
        webView: WebView,
        listener: VitalListener
    ) {
        if (webView.settings.javaScriptEnabled && DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O) {
            // The listener is stored before the script is evaluated so callbacks that arrive
            // immediately after load already have a target.
            this.listener = listener

            // reportAllChanges makes each metric fire repeatedly as it changes, so the listener
            // can see many values per page, not one final value. The script's version is pinned:
            // 4.x is the last that has onFID.
            webView.evaluateJavascript(
                """(function() {
    var script = document.createElement('script');
    script.src = 'https://unpkg.com/web-vitals@4.2.4/dist/web-vitals.iife.js';
    script.onload = function() {
        webVitals.onCLS(
            function(vital) {
                IBGVitals.onCls(vital.value);
            }, {
                reportAllChanges: true
            });
        webVitals.onFID(function(vital) {
            IBGVitals.onFid(vital.value);
        }, {
            reportAllChanges: true
        });
        webVitals.onLCP(function(vital) {
            IBGVitals.onLCP(vital.value);
        }, {
            reportAllChanges: true
        });
    };
    document.head.appendChild(script);
})();""",
                null
            )
        }
    }
}
