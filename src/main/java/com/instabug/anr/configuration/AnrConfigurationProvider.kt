package com.instabug.anr.configuration

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty
import org.json.JSONObject

/**
 * Takes the ANR switches from the "crashes" object of the features response ("anr" and
 * "anr_v2"; a missing one keeps its stored value), and the ANR repro mode from the modes map
 * (above 0 the user's steps, above 1 their screenshots too).
 */
internal class AnrConfigurationProvider : AnrConfigurations, ConfigurationsListener {
    /**
     * Kept in the crash preferences: ANRs are reported until the backend turns them off.
     */
    override var isEnabled: Boolean by createPreferenceProperty("anr_available" to true)
        private set

    /**
     * Off until the backend turns it on.
     */
    override var isBgAnrEnabled: Boolean by createPreferenceProperty("anr_v2_available" to false)
        private set

    /**
     * Written by handle and read by the repro checks; volatile makes a new mode seen at once on
     * other threads.
     */
    @Volatile
    private var reproMode = 0

    override fun isReproStepsEnabled() = reproMode > 0

    override fun isReproScreenshotsEnabled() = reproMode > 1

    override fun onResponse(response: String?) {
        // A null response leaves both switches as they are.
        response ?: return
        runCatching {
            // A key that is present but not a boolean reads as false through optBoolean, so it
            // turns the switch off.
            JSONObject(response).optJSONObject("crashes")?.let { crashes ->
                if (crashes.has("anr")) isEnabled = crashes.optBoolean("anr")
                if (crashes.has("anr_v2")) isBgAnrEnabled = crashes.optBoolean("anr_v2")
            }
        }.getOrReportError(Unit, "Something went wrong parsing ANR configurations")
    }

    override fun onReset() {}

    override fun handle(modesMap: Map<Int, Int>) {
        // A modes map without key 3 keeps the current mode.
        modesMap[REPRO_MODE_KEY]?.let { reproMode = it }
    }

    private companion object {
        /** The ANR feature's key, as in its watchers' and captors' ids. */
        const val REPRO_MODE_KEY = 3
    }
}
