package com.instabug.apm.configuration

import org.json.JSONObject

/** Takes an APM area's settings from the APM part of the features response. */
interface ConfigurationHandler {
    /**
     * ApmConfigurationHandler only calls this with a non-null apm object.
     */
    fun parseConfigurations(jsonObject: JSONObject?)

    /**
     * Called instead of parseConfigurations when the response has no apm object.
     */
    fun reset()
}
