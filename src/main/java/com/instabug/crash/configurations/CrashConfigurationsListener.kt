package com.instabug.crash.configurations

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.logging.getOrReportError
import com.instabug.crash.configurations.utilities.parseIgnoreNonFatals
import com.instabug.crash.di.CrashLocator
import org.json.JSONObject

/**
 * Takes the crash feature's switches and the ignored non-fatals from the "crashes" object of the
 * features response; a switch that is missing keeps its stored value.
 */
internal class CrashConfigurationsListener : ConfigurationsListener {
    override fun onResponse(response: String?) {
        // A null response changes nothing.
        response ?: return
        val configurations = CrashLocator.getCrashConfigurations()
        runCatching {
            // Without a "crashes" object, every switch keeps its stored value.
            JSONObject(response).optJSONObject("crashes")?.let { crashes ->
                if (crashes.has("enabled")) configurations.isCrashReportingAvailable = crashes.optBoolean("enabled")
                if (crashes.has("non_fatals")) configurations.isNonFatalReportingAvailable = crashes.optBoolean("non_fatals")
                if (crashes.has("metadata_callback")) configurations.isCrashMetaDataCallbackEnabled = crashes.optBoolean("metadata_callback")
            }
            // The ignore list is replaced on every parsed response, even one without "crashes". A
            // failure here leaves the switches set above as they are.
            configurations.ignoreNonFatalList = parseIgnoreNonFatals(response)
        }.getOrReportError(Unit, "Something went wrong parsing crashes configurations")
    }

    override fun onReset() {}
}
