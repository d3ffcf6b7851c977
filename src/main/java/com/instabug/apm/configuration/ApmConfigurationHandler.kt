package com.instabug.apm.configuration

import org.json.JSONObject

/**
 * Reads the "apm" object of the features response into [configuration], then hands it to each
 * area's handler in [handlers]. Without it, APM is unavailable and every area is reset.
 */
internal class ApmConfigurationHandler(
    private val configuration: ApmConfiguration,
    private val handlers: List<ConfigurationHandler>,
) {
    fun onFeaturesFetched(response: String) {
        // Text that is not valid JSON is treated like a response without an apm object.
        val apm = runCatching { JSONObject(response).optJSONObject("apm") }.getOrNull()
        configuration.setApmFeatureAvailable(apm?.optBoolean("enabled", false) == true)
        // Without an apm object the fragment settings below keep the values from the last
        // response.
        if (apm == null) return handlers.forEach { it.reset() }
        val fragments = apm.optJSONObject("fragment_spans")
        configuration.setFragmentSpansFeatureAvailable(fragments?.optBoolean("enabled", false) == true)
        // A missing fragment_spans object still writes the defaults: 200 per request and 1000
        // stored.
        configuration.setMaxFragmentSpansPerSession(fragments?.optInt("limit_per_request", 200) ?: 200)
        configuration.setMaxFragmentSpans(fragments?.optInt("store_limit", 1000) ?: 1000)
        // Runs after the shared configuration is updated, so handlers can read the new
        // availability.
        handlers.forEach { it.parseConfigurations(apm) }
    }
}
