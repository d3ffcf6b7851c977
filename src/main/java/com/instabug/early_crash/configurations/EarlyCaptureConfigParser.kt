/*
 * Reads the early capture flag from fetched configuration JSON and stores it through the
 * configurations provider. Parsing errors are reported instead of thrown.
 */
package com.instabug.early_crash.configurations

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.logging.runOrReportError
import org.json.JSONObject

internal class EarlyCaptureConfigParser(
    private val configProvider: EarlyCrashConfigurations
) : ConfigurationsListener {
    override fun onResponse(config: String?) {
        runCatching {
            config?.let {
                // A missing key counts as disabled. A null config skips the whole block and leaves
                // the stored flag unchanged.
                val earlyCaptureEnabled = JSONObject(it).optBoolean("an_crash_early_capture", false)
                configProvider.setEarlyCaptureEnabled(earlyCaptureEnabled)
                earlyCaptureEnabled
            }
        }.runOrReportError("Error while parsing early crashes config")
    }

    override fun onReset() {}
}
