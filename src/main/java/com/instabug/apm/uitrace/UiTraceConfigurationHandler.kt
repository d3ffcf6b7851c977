package com.instabug.apm.uitrace

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.manager.UiTraceManager
import org.json.JSONObject

/**
 * Takes the "ui_traces" part of the APM settings (available when its "enabled" is true, with its
 * per-session and store limits and its UI hangs switch and threshold), then has the manager track
 * or stop tracking as UI traces are now enabled or not.
 */
internal class UiTraceConfigurationHandler(
    private val configuration: ApmConfiguration,
    private val managerProvider: Provider<UiTraceManager?>,
) : ConfigurationHandler {
    override fun parseConfigurations(jsonObject: JSONObject?) {
        // A null settings object, or one without "ui_traces", parses as empty. That turns the
        // feature off and applies every default.
        val uiTraces = jsonObject?.optJSONObject("ui_traces") ?: JSONObject()
        configuration.setUiTracesFeatureAvailable(uiTraces.optBoolean("enabled", false))
        // Keys absent from "ui_traces" get the stored defaults: 200 a session, 1000 stored, hangs past 1 s.
        configuration.setUiTraceMaxCount(uiTraces.optInt("limit_per_request", 200))
        configuration.setUiTraceStoreLimit(uiTraces.optInt("store_limit", 1000))
        configuration.setUiHangsEnabled(uiTraces.optBoolean("ui_hangs_enabled", true))
        configuration.setUiHangThresholdRatio(uiTraces.optDouble("ui_hang_threshold_ratio", 1.0).toFloat())
        // The refresh comes after every setting is stored, so the manager acts on the new state.
        refresh()
    }

    override fun reset() {
        // A reset also refreshes, so tracking stops whenever the reset values leave UI traces off.
        configuration.resetUiTracesConfigurations()
        refresh()
    }

    private fun refresh() {
        // With no manager, neither start nor stop runs. The stored settings still stand.
        managerProvider()?.run { if (configuration.isUiTraceEnabled) startTracking() else stopTracking() }
    }
}
