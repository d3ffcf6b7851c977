/*
 * Reads the composables object from a configuration JSON and writes its values into the given
 * ComposeConfiguration. If the composables key is missing, or its enabled flag is false or absent,
 * the configuration is cleared through reset. A null JSON object changes nothing. Any exception is
 * reported and logged rather than thrown.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.logger.APMLogger
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage

import org.json.JSONObject

internal class ComposeConfigurationParser(private val composeConfigurationProvider: ComposeConfiguration) :
    ConfigurationHandler {

    override fun parseConfigurations(jsonObject: JSONObject?) {
        runCatching {
            jsonObject?.let {
                // When the key is missing, existing settings are cleared rather than kept.
                if (jsonObject.has("composables")) {
                    parseComposables(it)
                } else {
                    onNullConfig()
                }
            }

        }.onFailure {
            val errorMessage = null.constructErrorMessage(it)
            InstabugCore.reportError(it, errorMessage)
            InstabugSDKLogger.e("IBG-Core", errorMessage, it)
        }
    }

    private fun onNullConfig() {
        APMLogger.logSDKProtected("Can't parse compose spans configurations, object is null.")
        reset()
    }

    private fun parseComposables(json: JSONObject) {
        // If the key exists but does not hold an object, the method returns here and changes
        // nothing, not even reset.
        val composablesJson = json.optJSONObject("composables") ?: return
        val isEnabled = composablesJson.optBoolean("enabled", false)
        // The flag is written before the branch. When it is false, the write is followed by a
        // reset that clears this property as well.
        composeConfigurationProvider.featureEnabled = isEnabled
        if (isEnabled) applyComposeSettings(composablesJson) else reset()
    }

    private fun applyComposeSettings(json: JSONObject) {
        composeConfigurationProvider.apply {
            // Each fallback matches the default of the configuration's own property, so a missing
            // key gives the same value as a cleared one.
            composeCustomLayoutBEEnabled = json.optBoolean("custom_ibg_compose_layout_enabled", true)
            screenLoadingSegmentationBeEnabled = json.optBoolean("screen_loading_enabled", false)
            uiHangsBeEnabled = json.optBoolean("ui_hangs_enabled", false)
            updateRequestLimit(json.optInt("limit_per_request", 200))
            updateStoreLimit(json.optInt("store_limit", 1000))
        }
    }

    override fun reset() {
        composeConfigurationProvider.reset()
    }
}
