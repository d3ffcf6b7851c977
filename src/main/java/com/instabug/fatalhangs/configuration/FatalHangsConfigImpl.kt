package com.instabug.fatalhangs.configuration

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty
import com.instabug.crash.di.CrashLocator
import org.json.JSONObject

/**
 * Takes the fatal hangs' switch and threshold from the "fatal_hangs" object of the features
 * response's "crashes", and their repro mode from the crash reports' one; the feature is on while
 * crash reporting is too.
 */
internal class FatalHangsConfigImpl : FatalHangsConfig, ConfigurationsListener {
    /**
     * Kept in preferences, so the last response's switch holds across launches. Off until a
     * response turns it on.
     */
    private var isAvailable: Boolean by createPreferenceProperty("fatal_hangs_available" to false)
    /**
     * 2000 ms until the backend sends a threshold of its own.
     */
    override var sensitivity: Long by createPreferenceProperty("fatal_hangs_sensitivity" to 2000L)
    /**
     * In memory only: above 0 turns on repro steps, above 1 turns on screenshots as well.
     */
    private var reproMode = 0

    override val isEnabled: Boolean
        get() = isAvailable && CrashLocator.getCrashConfigurations().isCrashReportingEnabled()

    override fun isReproStepsEnabled() = isEnabled && reproMode > 0

    override fun isReproScreenshotsEnabled() = isEnabled && reproMode > 1

    override fun onResponse(response: String?) {
        response ?: return
        runCatching {
            // A response with no "crashes" or "fatal_hangs" object leaves the stored values as
            // they are.
            JSONObject(response).optJSONObject("crashes")?.optJSONObject("fatal_hangs")?.let {
                // Only keys that are present change anything.
                if (it.has("enabled")) isAvailable = it.optBoolean("enabled")
                if (it.has("sensitivity")) sensitivity = it.optLong("sensitivity")
            }
        }.getOrReportError(Unit, "Something went wrong parsing fatal hangs configurations")
    }

    /**
     * A reset leaves the stored switch and threshold as they are.
     */
    override fun onReset() {}

    override fun handle(modesMap: Map<Int, Int>) {
        // Keys of other features are ignored, and a map without this key keeps the mode.
        modesMap[REPRO_KEY]?.let { reproMode = it }
    }

    private companion object {
        /** The crash reports' key in the repro modes. */
        const val REPRO_KEY = 2
    }
}
