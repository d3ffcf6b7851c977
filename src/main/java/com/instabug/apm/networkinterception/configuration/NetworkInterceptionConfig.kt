package com.instabug.apm.networkinterception.configuration

/**
 * The settings of the network logs' interception: keyword sanitization and its keywords (the
 * query parameters dropped from the SDK's own requests), network spans and, in a cross-platform
 * app, the native interception of its requests.
 */
interface NetworkInterceptionConfig {
    /**
     * The setters take the network_logs settings' values; reset returns them all to their
     * defaults.
     */
    fun setKeywordSanitizationFeatureEnabled(isEnabled: Boolean)
    fun setCpNativeInterceptionFeatureEnabled(isEnabled: Boolean)
    fun setNetworkSpansFeatureEnabled(isEnabled: Boolean)
    fun isFeatureActive(): Boolean
    fun isKeywordSanitizationActive(): Boolean
    fun isCpInterceptionAllowed(): Boolean
    fun getIBGSanitizationKeywords(): Set<String>
    fun isNetworkSpansAllowed(): Boolean
    fun reset()
    /**
     * Replaces the keywords; resetSanitizationKeywords goes back to the defaults.
     */
    fun setIBGSanitizationKeywords(keywords: Set<String>)
    fun resetSanitizationKeywords()
    fun isNonCpPlatform(): Boolean
    fun isCpNativeInterceptionActive(): Boolean
}
