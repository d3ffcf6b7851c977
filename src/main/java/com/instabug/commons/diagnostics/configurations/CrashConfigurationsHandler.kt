/*
 * Reads the crash diagnostics part of the backend's features response and stores whether exit-info
 * collection is enabled in the diagnostics config provider.
 */
package com.instabug.commons.diagnostics.configurations

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.logging.getOrReportError
import org.json.JSONObject

internal class CrashConfigurationsHandler : ConfigurationsListener {
    override fun onResponse(response: String?) {
        response?.let {
            runCatching {
                // Only crashes.exit_info is read: if either object is missing, nothing changes,
                // and a missing enabled key counts as false through optBoolean. Malformed JSON is
                // caught and reported, yielding Unit.
                JSONObject(it).optJSONObject("crashes")?.optJSONObject("exit_info")?.apply {
                    applyExitInfoEnabled(
                        optBoolean("enabled")
                    )
                } ?: return@runCatching
            }.getOrReportError(
                Unit,
                "Something went wrong parsing crash diagnostics response"
            )

        }
    }

    override fun onReset() {

    }

    private fun applyExitInfoEnabled(exitInfoEnabled: Boolean) {
        DiagnosticsLocator.getConfigProvider().setExitInfoEnabled(exitInfoEnabled)
    }
}
