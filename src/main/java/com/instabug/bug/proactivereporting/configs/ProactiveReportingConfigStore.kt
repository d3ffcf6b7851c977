/*
 * Keeps the proactive-reporting settings. Backend availability, log dropping, the two gaps and the
 * last modal time persist in the bug preferences. The enabled flag and the optional gap overrides
 * live only in memory. Each gap getter prefers a non-zero in-memory override and otherwise reads
 * the persisted backend value. The feature counts as enabled only when the persisted availability
 * and the in-memory flag are both true.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.preferences.BugPreferenceKeys
import com.instabug.bug.preferences.BugPreferences

internal object ProactiveReportingConfigStore : ProactiveReportingConfigProvider {

    private var proactiveReportingBEAvailability by BugPreferences.createProperty(
        BugPreferenceKeys.beAvailabilityKeyValue()
    )

    /**
     * Starts false in every process, so isEnabled stays false until the parser handles this run's
     * configuration.
     */
    private var enabledFlag: Boolean = false

    override var shouldDropLogs by BugPreferences.createProperty(
        BugPreferenceKeys.shouldDropLogsKeyValue()
    )

    /**
     * Zero means no override is set; see the modalsGap getter.
     */
    private var modalsGapCache : Long = 0L
    var modalsGapBEValue by BugPreferences.createProperty(
        BugPreferenceKeys.modalsGapKeyValue()
    )
        private set

    private var detectionGapCache : Long = 0L
    var detectionGapBEValue by BugPreferences.createProperty(
        BugPreferenceKeys.detectionGapKeyValue()
    )
        private set

    /**
     * Persisting this stamp keeps the modal gap in force across process restarts.
     */
    override var lastModalTime by BugPreferences.createProperty(
        BugPreferenceKeys.lastModalTimeKeyValue()
    )

    // Values read from disk at initialization
    private var detectionGapInit = detectionGapBEValue

    private var modalsGapInit = modalsGapBEValue


    // available from Backend - overwrite in disk
    override var beAvailability: Boolean
        get() = proactiveReportingBEAvailability
        set(value) {
            proactiveReportingBEAvailability = value
        }

    /**
     * Example: with an override of 0 and a stored 30, the getter gives 30; after
     * setModalsGapCache(10) it gives 10. The setter changes only the stored value, so the override
     * still wins.
     */
    override var modalsGap: Long
        get() = if (modalsGapCache != 0L) modalsGapCache else modalsGapBEValue
        set(value) {
            // overwrite in disk
            modalsGapBEValue = value
        }

    override var detectionGap: Long
        get() = if (detectionGapCache != 0L) detectionGapCache else detectionGapBEValue
        set(value) {
            detectionGapBEValue = value
        }

    fun getDetectionGapFromCache(): Long = detectionGapCache
    fun getModalsGapFromCache(): Long = modalsGapCache

    fun isCachedEnabled() = enabledFlag

    // Backend available and cached flag enabled
    override fun isEnabled() = beAvailability && isCachedEnabled()

    /**
     * Passing 0 clears the override and lets the stored backend value show through again.
     */
    override fun setDetectionGapCache(value: Long) {
        this.detectionGapCache = value
    }

    override fun setModalsGapCache(value: Long) {
        this.modalsGapCache = value
    }

    override fun setEnabledFlag(isEnabled: Boolean) {
        this.enabledFlag = isEnabled
    }
}
