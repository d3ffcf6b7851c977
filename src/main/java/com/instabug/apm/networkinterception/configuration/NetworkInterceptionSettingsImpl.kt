/*
 * Holds the network-interception settings: three feature flags and a keyword set, each stored
 * through a preference-backed delegated property, plus allow checks from ApmConfiguration and a
 * provider reporting whether the current platform is cross-platform (cp). Setters write straight
 * to the stored properties. The query methods gate the stored flags behind ApmConfiguration
 * checks, and several also go through isAllowedForPlatform. reset restores the defaults declared
 * in the companion object.
 */
package com.instabug.apm.networkinterception.configuration

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.apm.di.Provider

internal class NetworkInterceptionSettingsImpl(
    private val apmConfig: ApmConfiguration,
    preferencePropertyFactory: PreferencePropertyFactory,
    private val isCurrentPlatformCpProvider: Provider<Boolean>,
) : NetworkInterceptionConfig {

    /**
     * is sanitization featured enabled.
     */
    @set:JvmName("storeKeywordSanitizationFeatureEnabled")
    private var keywordSanitizationFeatureEnabled by preferencePropertyFactory.create(
        SANITIZATION_FEATURE_ENABLED,
        DEFAULT_IBG_SANITIZATION_FEATURE_ENABLED,
    )

    /**
     * sanitization keywords.
     */
    @get:JvmName("storedIBGSanitizationKeywords") @set:JvmName("storeIBGSanitizationKeywords")
    private var iBGSanitizationKeywords by preferencePropertyFactory.create(
        SANITIZATION_KEYWORDS,
        SanitizationDefaults.keywords(),
    )

    /**
     * True if network spans is enabled.
     */
    @set:JvmName("storeNetworkSpansFeatureEnabled")
    private var networkSpansFeatureEnabled by preferencePropertyFactory.create(
        NETWORK_SPANS_FEATURE_ENABLED,
        DEFAULT_NETWORK_SPANS_FEATURE_ENABLED,
    )

    /**
     * True if cp native interception is enabled.
     */
    @set:JvmName("storeCpNativeInterceptionFeatureEnabled")
    private var cpNativeInterceptionFeatureEnabled by preferencePropertyFactory.create(
        CP_NATIVE_INTERCEPTION_FEATURE_ENABLED,
        DEFAULT_CP_NATIVE_INTERCEPTION_FEATURE_ENABLED,
    )

    /**
     * is sanitization system feature allowed.
     */
    private fun isSanitizationAllowed() =
        apmConfig.isSanitizationFeatureAllowed()

    override fun setKeywordSanitizationFeatureEnabled(isEnabled: Boolean) {
        keywordSanitizationFeatureEnabled = isEnabled
    }

    override fun setCpNativeInterceptionFeatureEnabled(isEnabled: Boolean) {
        cpNativeInterceptionFeatureEnabled = isEnabled
    }

    override fun setNetworkSpansFeatureEnabled(isEnabled: Boolean) {
        networkSpansFeatureEnabled = isEnabled
    }

    /**
     * Combines the sanitization allowance with the cp native interception flag; the keyword
     * sanitization flag is not read here.
     */
    override fun isFeatureActive(): Boolean =
        isSanitizationAllowed() && cpNativeInterceptionFeatureEnabled

    override fun isKeywordSanitizationActive(): Boolean =
        apmConfig.isKeywordSanitizationAllowed() && keywordSanitizationFeatureEnabled

    /**
     * On a non-cp platform this is true whenever sanitization is allowed, whatever the stored flag
     * holds.
     */
    override fun isCpInterceptionAllowed(): Boolean =
        isAllowedForPlatform(cpNativeInterceptionFeatureEnabled)

    override fun getIBGSanitizationKeywords(): Set<String> = iBGSanitizationKeywords

    /**
     * On cp platforms both stored flags must be on. With the defaults (interception true, spans
     * false), a cp app gets false and a non-cp app gets true if sanitization is allowed.
     */
    override fun isNetworkSpansAllowed() =
        isAllowedForPlatform(cpNativeInterceptionFeatureEnabled && networkSpansFeatureEnabled)

    /**
     * Turns keyword sanitization back on and restores the default keyword set; reset calls this
     * first.
     */
    fun enableSanitizationDefaults() {
        setKeywordSanitizationFeatureEnabled(true)

        resetSanitizationKeywords()
    }

    /**
     * After reset, keyword sanitization is on, the keywords are the defaults, network spans are
     * off and cp native interception is on.
     */
    override fun reset() {
        enableSanitizationDefaults()

        setNetworkSpansFeatureEnabled(DEFAULT_NETWORK_SPANS_FEATURE_ENABLED)

        setCpNativeInterceptionFeatureEnabled(DEFAULT_CP_NATIVE_INTERCEPTION_FEATURE_ENABLED)
    }

    // On cross-platform apps the feature flag decides; on native apps it is always allowed
    private fun isAllowedForPlatform(
        featureOnCrossPlatform: Boolean,
    ): Boolean {
        // Short-circuits, so the platform provider is not invoked when sanitization is not
        // allowed; on a cp platform with the flag false the result is false.
        return isSanitizationAllowed() && (!isCurrentPlatformCpProvider.invoke() || featureOnCrossPlatform)
    }

    override fun setIBGSanitizationKeywords(keywords: Set<String>) {
        iBGSanitizationKeywords = keywords
    }

    override fun resetSanitizationKeywords() {
        setIBGSanitizationKeywords(SanitizationDefaults.keywords())
    }

    override fun isNonCpPlatform(): Boolean = isSanitizationAllowed()
        && !isCurrentPlatformCpProvider.invoke()

    /**
     * Needs both the platform check and the overall native interception switch from
     * ApmConfiguration.
     */
    override fun isCpNativeInterceptionActive(): Boolean = isCpInterceptionAllowed()
        && apmConfig.isNativeInterceptionOverallyEnabled()

    companion object {
        private const val DEFAULT_IBG_SANITIZATION_FEATURE_ENABLED = true

        // Stored values are looked up by these key strings, so renaming one leaves earlier values
        // unread and the default applies.
        private const val SANITIZATION_FEATURE_ENABLED = "IS_KW_SANITIZATION_FEATURE_ENABLED"

        private const val SANITIZATION_KEYWORDS = "SANITIZATION_KEYWORDS"

        private const val NETWORK_SPANS_FEATURE_ENABLED = "network_spans_enabled"

        private const val DEFAULT_NETWORK_SPANS_FEATURE_ENABLED = false

        private const val CP_NATIVE_INTERCEPTION_FEATURE_ENABLED = "cp_native_interception_enabled"

        private const val DEFAULT_CP_NATIVE_INTERCEPTION_FEATURE_ENABLED = true
    }
}
