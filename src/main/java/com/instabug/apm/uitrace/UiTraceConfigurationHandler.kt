package com.instabug.apm.uitrace

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.Provider
import com.instabug.apm.uitrace.manager.UiTraceManager
import org.json.JSONObject

/**
 * Takes the "ui_traces" part of the APM settings (available when its "enabled" is true), then
 * has the manager track or stop tracking as UI traces are now enabled or not.
 */
internal class UiTraceConfigurationHandler(
    private val configuration: ApmConfiguration,
    private val managerProvider: Provider<UiTraceManager?>,
) : ConfigurationHandler {
    override fun parseConfigurations(jsonObject: JSONObject?) {
        configuration.setUiTracesFeatureAvailable(jsonObject?.optJSONObject("ui_traces")?.optBoolean("enabled", false) == true)
        refresh()
    }

    override fun reset() {
        configuration.resetUiTracesConfigurations()
        refresh()
    }

    private fun refresh() {
        managerProvider()?.run { if (configuration.isUiTraceEnabled) startTracking() else stopTracking() }
    }
}
