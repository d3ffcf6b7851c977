/*
 * Applies the proactive-reporting section of the remote configuration to the config provider from
 * BugServiceLocator. It reads four values from the JSON, each falling back to the default paired
 * with its key when absent, and then raises the enabled flag for this run.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.di.BugServiceLocator
import org.json.JSONObject

internal object ProactiveReportingConfigParser : ConfigHandler {
    /**
     * A null JSON changes nothing, leaving stored values and the enabled flag as they were.
     */
    override fun handle(json: JSONObject?) {
        json?.let { jsonConfigs ->
            configProvider.beAvailability = jsonConfigs.optBoolean(
                ProactiveReportingConfigKeys.beAvailabilityKeyValue().first,
                ProactiveReportingConfigKeys.beAvailabilityKeyValue().second
            )

            configProvider.shouldDropLogs = jsonConfigs.optBoolean(
                ProactiveReportingConfigKeys.shouldDropLogsKeyValue().first,
                ProactiveReportingConfigKeys.shouldDropLogsKeyValue().second
            )

            // Both gaps are counted in seconds, because the manager converts them with
            // TimeUnit.SECONDS.
            configProvider.modalsGap = jsonConfigs.optLong(
                ProactiveReportingConfigKeys.modalsGapKeyValue().first,
                ProactiveReportingConfigKeys.modalsGapKeyValue().second
            )

            configProvider.detectionGap = jsonConfigs.optLong(
                ProactiveReportingConfigKeys.detectionGapKeyValue().first,
                ProactiveReportingConfigKeys.detectionGapKeyValue().second
            )

            // This run's configuration has come, so the feature runs while the backend allows it.
            configProvider.setEnabledFlag(true)
        }
    }

    /**
     * Looked up on every access rather than held in a field.
     */
    private val configProvider: ProactiveReportingConfigProvider
        get() = BugServiceLocator.getProactiveReportingConfigs()
}
