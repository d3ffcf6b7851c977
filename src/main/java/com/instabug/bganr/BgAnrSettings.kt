/*
 * Combines the persisted availability flag with SDK, crash and ANR configuration into the switches
 * the migrator reads.
 */
package com.instabug.bganr

import com.instabug.anr.configuration.AnrConfigurations
import com.instabug.commons.preferences.CrashPreferences
import com.instabug.crash.configurations.CrashConfigurations
import com.instabug.library.Instabug

internal class BgAnrSettings(
    private val crashesConfigurationsProvider: CrashConfigurations,
    private val anrConfigurationsProvider: AnrConfigurations,
) : BgAnrSettingsSource {

    private val preferences = CrashPreferences.createPreferenceProperty(BgAnrPreferenceKey.pair())

    /**
     * Stored through a crash preference property, so the flag set by configuration responses is
     * kept between reads.
     */
    override var isAvailable: Boolean by preferences

    /**
     * True only when the SDK, crash reporting, ANRs and availability are all on.
     */
    override val isEnabled
        get() = Instabug.isEnabled() &&
                crashesConfigurationsProvider.isCrashReportingEnabled() &&
                anrConfigurationsProvider.isEnabled &&
                isAvailable

    override val isAnrEnabled
        get() = anrConfigurationsProvider.isBgAnrEnabled
}
