/*
 * Wraps another handler factory so that a web view trace handler is built only when the web view
 * trace configuration exists and is enabled. Each handler built is registered as a listener on the
 * trace manager when a manager is available.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.factory.ParameterizedFactory

internal class WebViewTraceHandlerFactory(
    private val webViewTraceHandlerFactory: ParameterizedFactory<WebViewTraceHandler?, Long>,
    private val webViewConfigurationProvider: Provider<WebViewTraceConfiguration?>,
    private val webViewTraceManagerProvider: Provider<WebViewTraceManager?>,
) : ParameterizedFactory<WebViewTraceHandler?, Long> {

    /**
     * Returns null if the configuration is null or disabled, or if the inner factory returns null.
     * A null manager still yields the handler, just unregistered.
     */
    override fun create(param: Long): WebViewTraceHandler? {
        return webViewConfigurationProvider.invoke()
            ?.takeIf { it.getEnabled() }
            ?.let { webViewTraceHandlerFactory.create(param) }
            ?.apply {
                webViewTraceManagerProvider.invoke()?.also { it.registerListener(this) }
            }
    }
}
