package com.instabug.bganr

/** The background ANRs' switches. */
internal interface BgAnrSettingsSource {
    /** The backend's "bg_anr" switch. */
    var isAvailable: Boolean

    /** Background ANRs are reported. */
    val isEnabled: Boolean

    /** Foreground ANRs are read from the exits the platform recorded. */
    val isAnrEnabled: Boolean
}

internal object BgAnrPreferenceKey {
    /**
     * The key and default of the stored availability: false when nothing has been kept.
     */
    fun pair() = "bg_anr_available" to false
}
