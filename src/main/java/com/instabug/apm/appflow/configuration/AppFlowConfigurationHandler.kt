/*
 * Turns a server JSON payload into app flow settings on an AppFlowConfigurations provider. A null
 * payload is ignored, and a payload without "traces" resets the provider. Otherwise the enabled
 * flag is written, and the remaining limits are written only when that flag is true. Any exception
 * is caught, reported through InstabugCore and logged instead of being thrown to the caller.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class AppFlowConfigurationHandler(
    private val configurationProvider: AppFlowConfigurations
) : ConfigurationHandler {

    /**
     * Delegates directly to the provider, so what clearing means depends on its implementation.
     */
    override fun reset() {
        configurationProvider.reset()
    }

    // Used when the payload carries no "traces" section
    private fun onNullConfiguration() {
        APMLogger.logSDKProtected("Can't parse app flow configurations, object is null.")
        reset()
    }

    override fun parseConfigurations(jsonObject: JSONObject?) {

        jsonObject?.let {

            runCatching {
                if (!it.has("traces")) {
                    onNullConfiguration()
                    // Because let and runCatching are inline, this return leaves
                    // parseConfigurations itself, and applyTracesConfig is skipped.
                    return
                }

                applyTracesConfig(it)
            }.onFailure { e ->
                val message = null.constructErrorMessage(e)
                InstabugCore.reportError(e, message)
                InstabugSDKLogger.e("IBG-Core", message, e)
            }
        }
    }

    private fun applyTracesConfig(jsonObject: JSONObject) {
        // If "traces" exists but is not a JSON object, optJSONObject yields null and nothing is
        // written or reset.
        val tracesJsonObject = jsonObject.optJSONObject("traces")
        tracesJsonObject?.let {
            val isEnabled = it.optBoolean("enabled", false)
            configurationProvider.featureEnabled = isEnabled
            // When the feature is disabled, the other settings are never read and reset runs
            // instead.
            if (!isEnabled) reset() else{
                applyTraceSettings(tracesJsonObject)
            }
        }
    }

    private fun applyTraceSettings(jsonObject: JSONObject) {
        configurationProvider.apply {
            // Missing keys fall back to these defaults. For example, {"enabled": true,
            // "limit_per_request": 50} gives requestLimit 50, storeLimit 1000,
            // attributesStoreLimit 5, a 60000 ms idling threshold and attributes enabled.
            attributesEnabled = jsonObject.optBoolean(
                "attributes_enabled",
                true
            )
            requestLimit = jsonObject.optInt(
                "limit_per_request",
                200
            )
            storeLimit = jsonObject.optInt(
                "store_limit",
                1000
            )
            attributesStoreLimit = jsonObject.optInt(
                "store_attributes_limit",
                5
            )
            idlingTimeThresholdMs = jsonObject.optInt(
                "idling_time_threshold_ms",
                60000)
        }
    }



}
