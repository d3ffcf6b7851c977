/*
 * Reads web view trace settings from the "ui" then "webviews" object of a configuration JSON and
 * writes them into the configuration provider. The enabled flag is stored first; when it is true
 * the limits, the callback threshold and the partial-view values are written, each falling back to
 * a default when its key is missing. When it is false, or the object is absent, the provider is
 * reset. Exceptions thrown while applying are reported through InstabugCore and logged instead of
 * propagating.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class WebViewTraceConfigParser(
    private val configurationProvider: WebViewTraceConfiguration
) : ConfigurationHandler {

    override fun parseConfigurations(config: JSONObject?) {
        // A null config, "ui" or "webviews" reaches handleNullConfig; once "webviews" exists, let
        // yields a Result, never null, so a failure inside does not also trigger a reset.
        config?.optJSONObject("ui")
            ?.optJSONObject("webviews")
            ?.let { webViewsConfig ->
                runCatching { applyEnabledConfig(webViewsConfig) }
                    .onFailure { throwable ->
                        val message = null.constructErrorMessage(throwable)
                        InstabugCore.reportError(throwable, message)
                        InstabugSDKLogger.e("IBG-Core", message, throwable)
                    }
            }
            ?: handleNullConfig()
    }

    override fun reset() {
        configurationProvider.reset()
    }

    private fun applyWebViewsConfig(configs: JSONObject) {
        configurationProvider.run {
            setRequestLimit(
                configs.optInt(
                    "limit_per_request",
                    200
                )
            )

            setStoreLimit(
                configs.optInt(
                    "store_limit",
                    1000
                )
            )

            setMaxCallbackThresholdMs(
                configs.optInt(
                    "max_callback_threshold_ms",
                    2000
                )
            )

            setPartialViewEnabled(
                configs.optBoolean(
                    "partial_enabled",
                    false
                )
            )

            // optDouble returns 0.75 when the key is missing, and the value is narrowed to Float
            // for storage.
            setPartialViewPercentage(
                configs.optDouble(
                    "partial_percentage",
                    0.75
                ).toFloat()
            )
        }
    }

    private fun applyEnabledConfig(configs: JSONObject) {
        val enabled = configs.optBoolean("enabled", false)

        configurationProvider.setFeatureEnabled(enabled)

        // On false, reset clears every persisted preference, including the flag written just
        // above.
        if (enabled) {
            applyWebViewsConfig(configs)
        } else {
            reset()
        }
    }

    private fun handleNullConfig() {
        APMLogger.logSDKProtected("Can't parse WebViews configurations, object is null.")

        reset()
    }
}
