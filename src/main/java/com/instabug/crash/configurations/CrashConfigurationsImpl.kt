/*
 * Decides whether crash and non-fatal reporting run by combining an in-memory crash handler switch
 * with delegated availability flags. The handler flag lives only in this instance and starts true.
 * The availability flags and the ignore list are delegated properties built by
 * createPreferenceProperty and createWeakPreferenceProperty. isCrashReportingEnabled needs both
 * the handler flag and crash availability. isNonFatalsAndCrashEnabled also needs non-fatal
 * availability, and isIgnoreNonFatalsActive needs a non-empty ignore list plus non-fatal
 * availability.
 */
package com.instabug.crash.configurations

import com.instabug.commons.preferences.CrashMetadataListStrategy
import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty
import com.instabug.commons.preferences.CrashPreferences.createWeakPreferenceProperty
import com.instabug.crash.CrashProvider
import com.instabug.crash.models.CrashEventModel

/**
 * Crash configurations implementation
 */
class CrashConfigurationsImpl : CrashConfigurations {

    /**
     * This flag is not delegated, so a value set through setCrashHandlerEnabled lasts only as long
     * as this object.
     */
    private var crashHandlerEnabled: Boolean = true

    /**
     * The infix and does not short-circuit, so isCrashReportingEnabled is evaluated even when
     * non-fatal reporting is unavailable.
     */
    override fun isNonFatalsAndCrashEnabled() = isNonFatalReportingAvailable and isCrashReportingEnabled()

    /**
     * A null or empty ignore list makes this false whatever non-fatal availability is.
     */
    override fun isIgnoreNonFatalsActive() =
            !ignoreNonFatalList.isNullOrEmpty() && isNonFatalReportingAvailable

    override fun setCrashHandlerEnabled(isCrashHandlerEnabled: Boolean) {
        this.crashHandlerEnabled = isCrashHandlerEnabled
    }

    fun isCrashHandlerEnabled() = crashHandlerEnabled

    /**
     * Whether crash reporting is available
     */
    override var isCrashReportingAvailable: Boolean
            by createPreferenceProperty(CrashProvider.crashReportingAvailabilityPref())

    /**
     * Crash reporting is enabled when the crash handler is enabled and crash reporting is available
     */
    override fun isCrashReportingEnabled() = isCrashHandlerEnabled() and isCrashReportingAvailable

    override var isCrashMetaDataCallbackEnabled: Boolean
            by createPreferenceProperty(CrashProvider.crashMetadataCallbackPref())

    /**
     * Whether non-fatal reporting is available
     */
    override var isNonFatalReportingAvailable: Boolean
            by createPreferenceProperty(CrashProvider.nonFatalReportingAvailabilityPref())

    override var isMetadataImmediateSyncAvailable: Boolean
            by createPreferenceProperty(CrashProvider.metadataImmediateSyncPref())

    /**
     * List of non-fatals to be ignored
     */
    override var ignoreNonFatalList: List<CrashEventModel>? by createWeakPreferenceProperty("ignored_non_fatals",
            CrashMetadataListStrategy())

}
