/*
 * Backs the bug reporting settings with delegated preference properties, each recorded in one list
 * as it is created. Most methods read or write one property directly. Screenshots in repro need
 * two flags, and the proactive flag comes from the service locator. clearConfigurations clears
 * every recorded property.
 */
package com.instabug.bug.configurations

import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.preferences.BugPreferenceKeys
import com.instabug.bug.preferences.BugPreferenceProperty
import com.instabug.bug.preferences.BugPreferences

/** The bug reporting's settings, kept in its preferences. */
internal object BugConfigurationsProvider : BugConfigurationsSettings {
    /**
     * Filled in declaration order while the object initializes, so it holds each delegated
     * property below.
     */
    private val properties = mutableListOf<BugPreferenceProperty<*>>()

    /**
     * Creates the property for a key and its default, and records it for clearing before the by
     * clause takes it as a delegate.
     */
    private fun <T> property(keyValue: Pair<String, T>) = BugPreferences.createProperty(keyValue).also { properties += it }

    private var reproAvailable by property(BugPreferenceKeys.reproAvailableKeyValue())
    private var screenshotAvailable by property(BugPreferenceKeys.screenshotAvailableKeyValue())
    private var shakeCountValue by property(BugPreferenceKeys.shakeCountKeyValue())
    private var maxStepsValue by property(BugPreferenceKeys.maxStepsKeyValue())
    /**
     * A val here, so this object offers no setter for the session limit, yet clearConfigurations
     * still clears it.
     */
    private val sessionLimitValue by property(BugPreferenceKeys.sessionLimitKeyValue())
    private var sessionTimestampValue by property(BugPreferenceKeys.sessionTimestampKeyValue())
    private var userIdentifierValue by property(BugPreferenceKeys.userIdentifierKeyValue())

    override fun isAutoReproEnabled() = reproAvailable

    override fun setReproEnabled(canEnableRepro: Boolean) {
        reproAvailable = canEnableRepro
    }

    /**
     * Repro steps follow the auto repro flag; there is no separate steps switch.
     */
    override fun isReproStepsEnabled() = isAutoReproEnabled()

    /**
     * Repro on and screenshot off gives false; only both on gives true.
     */
    override fun isReproScreenshotsEnabled() = isAutoReproEnabled() && isScreenshotEnabled()

    override fun getShakeCount() = shakeCountValue

    override fun setShakeCount(shakeCount: Int) {
        shakeCountValue = shakeCount
    }

    override fun getMaxSteps() = maxStepsValue

    override fun setMaxSteps(maxSteps: Int) {
        maxStepsValue = maxSteps
    }

    override fun setSessionTimestamp(timestamp: Long) {
        sessionTimestampValue = timestamp
    }

    override fun isScreenshotEnabled() = screenshotAvailable

    override fun setScreenshotEnabled(canEnable: Boolean) {
        screenshotAvailable = canEnable
    }

    override fun getSessionLimit() = sessionLimitValue

    override fun setUserIdentifier(id: String?) {
        userIdentifierValue = id
    }

    override fun getUserIdentifier() = userIdentifierValue

    /**
     * Read live from the proactive reporting configs rather than from these preferences, so
     * clearConfigurations does not reset it.
     */
    override fun isProactiveEnabled() = BugServiceLocator.getProactiveReportingConfigs().isEnabled()

    override fun clearConfigurations() = properties.forEach { it.clear() }
}
