/*
 * Decides whether early crash reporting is on by combining the persisted early capture flag with
 * the general crash reporting setting. It also supplies a fixed cap on cached crashes.
 */
package com.instabug.early_crash.configurations

import com.instabug.crash.configurations.CrashConfigurations

internal class EarlyCrashConfigurationProvider(
    private val persistence: EarlyCrashPreferences,
    private val crashConfigurationProvider: CrashConfigurations
) : EarlyCrashConfigurations {
    override fun isCrashConfigEnabled(): Boolean = crashConfigurationProvider.isCrashReportingEnabled()

    override fun setEarlyCaptureEnabled(enabled: Boolean) = persistence.setEarlyCaptureEnabled(enabled)

    override fun getMaxCachedCrashes(): Int = 100

    /**
     * Both flags must be true; for example, capture enabled with crash reporting off gives false.
     */
    override fun isEarlyCrashReportingEnabled(): Boolean =
        isEarlyCaptureEnabled() && isCrashConfigEnabled()

    override fun isEarlyCaptureEnabled(): Boolean = persistence.isEarlyCaptureEnabled()
}
