/*
 * Holds the session replay settings: feature switches the app can toggle at runtime, and
 * server-driven limits and availability flags read and written through corePref delegates built
 * from SessionReplayProviders specs. handleConfigurationChange parses a JSON string and writes the
 * log character limits first, then the "session_replay" block, into those delegated properties.
 * The public "is...Enabled", "isActive" and "is...Available" getters combine the server-side
 * availability flags with the runtime switches. handle lets a modes map set the repro steps and
 * screenshots flags.
 */
package com.instabug.library.sessionreplay.configurations

import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.sharedpreferences.corePref
import com.instabug.library.sessionreplay.SessionReplayProviders
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class SessionReplayConfigImpl : SessionReplayConfig {
    private val providers = SessionReplayProviders
    override var isEnabled = true
        set(value) {
            field = value
        }

    override var isReproStepsEnabledSDK = true
        set(value) {
            field = value
        }

    override var isReproScreenShotsEnabledSDK = true
        set(value) {
            field = value
        }

    /**
     * Written only by parseSessionReplayConfig. Outside the class it is read through
     * isSrAvailable, which also gates isReproEnabled.
     */
    private var srAvailable: Boolean by corePref(providers.srAvailableSpec())

    override val isSrAvailable: Boolean
        get() = srAvailable

    private var networkLogsAvailable: Boolean by corePref(providers.networkLogsAvailableSpec())

    override val isNetworkLogsAvailable: Boolean
        get() = networkLogsAvailable

    override var isReproScreenshotsAvailable: Boolean by corePref(providers.reproScreenshotsAvailableSpec())

    /**
     * Filled from "screenshots_compression", read as a double that defaults to 0.25 and is then
     * narrowed to Float.
     */
    override var screenshotsCompressionQuality: Float by corePref(providers.screenshotsCompressionQualitySpec())
        private set

    private var ibgLogsAvailable: Boolean by corePref(providers.ibgLogsAvailableSpec())

    override val isIbgLogsAvailable: Boolean
        get() = ibgLogsAvailable

    private var userStepsAvailable: Boolean by corePref(providers.userStepsAvailableSpec())

    override val isUserStepsAvailable: Boolean
        get() = userStepsAvailable

    override var maxSDKSize: Float by corePref(providers.maxSdkSizeSpec())
        private set

    override var maxLogs: Int by corePref(providers.maxLogsSpec())
        private set

    override var samplingRate: Int by corePref(providers.samplingRateSpec())
        private set

    override var maxSessionSize: Float by corePref(providers.maxSessionSizeSpec())
        private set

    override var maxScreenshotsSizePerSession: Float by corePref(providers.maxScreenshotsSizePerSessionSpec())
        private set

    private var monitoringAvailable: Boolean by corePref(providers.monitoringAvailableSpec())

    override val isMonitoringAvailable: Boolean
        get() = monitoringAvailable

    override var isNetworkLogsEnabled = true
        set(value) {
            field = value
        }

    override var isIbgLogsEnabled = true
        set(value) {
            field = value
        }

    override var isUserStepsEnabled = true
        set(value) {
            field = value
        }

    // Repro is only on while session replay itself is available.
    override var isReproEnabled: Boolean = true
        get() = field && isSrAvailable
        set(value) {
            field = value
        }

    private var reproStepsEnabledLocal = true

    override var isReproStepsEnabledLocal: Boolean
        get() = reproStepsEnabledLocal

        public set(value) {
            reproStepsEnabledLocal = value
        }

    private var reproScreenshotsEnabledLocal = true

    override var isReproScreenshotsEnabledLocal: Boolean
        get() = reproScreenshotsEnabledLocal

        public set(value) {
            reproScreenshotsEnabledLocal = value
        }

    /**
     * True only when all four flags hold: network logs available and enabled, plus IBG logs
     * available and enabled.
     */
    override val isNetworkAndIbgLogsEnabled: Boolean
        get() = isNetworkLogsAvailable && isNetworkLogsEnabled && isIbgLogsActive

    override val isIbgLogsActive: Boolean
        get() = isIbgLogsAvailable && isIbgLogsEnabled

    override val isUserStepsActive: Boolean
        get() = isUserStepsAvailable && isUserStepsEnabled

    /**
     * Example: a level of 1 turns steps on and screenshots off, 2 or more turns both on, and 0 or
     * a negative level turns both off. A missing key leaves every flag as it was. A value at key 4
     * that is not an Int makes the cast throw.
     */
    override fun handle(modesMap: Map<*, *>) {
        // Key 4 holds the repro level: above 0 turns on steps, above 1 screenshots too.
        val reproMode = modesMap[4] as Int?
        if (reproMode != null) {
            isReproStepsEnabledLocal = reproMode > 0
            isReproStepsEnabledSDK = reproMode > 0
            isReproScreenshotsEnabledLocal = reproMode > 1
            isReproScreenShotsEnabledSDK = reproMode > 1
        }
    }

    /**
     * isReproEnabled already folds in isSrAvailable, so steps are off whenever session replay is
     * unavailable. The local steps flag is not consulted here.
     */
    override fun isReproStepsEnabled(): Boolean {
        return isReproStepsEnabledSDK && isReproEnabled
    }

    /**
     * Same as isReproStepsEnabled, but it also requires the server-provided
     * isReproScreenshotsAvailable.
     */
    override fun isReproScreenshotsEnabled(): Boolean {
        return isReproScreenShotsEnabledSDK &&
            isReproEnabled &&
            isReproScreenshotsAvailable
    }

    /**
     * Shares its backing delegate with isMonitoringAvailable. parseSessionReplayConfig writes
     * monitoring availability through this setter.
     */
    var monitoringAvailableLocal: Boolean
        get() = monitoringAvailable

        public set(value) {
            monitoringAvailable = value
        }

    override val reproProxyAuthId: Int
        get() = 3

    // "broken_link" marks a missing prefix.
    override val sessionLinkPrefix: String?
        get() {
            val sessionUrl = internalSessionLinkPrefix
            return if (sessionUrl == "broken_link") null else sessionUrl
        }

    private var internalSessionLinkPrefix: String by corePref(providers.sessionLinkPrefixSpec())
    override var callbackEnabled: Boolean by corePref(providers.callbackEnabledSpec())
        private set

    /**
     * If the string is not valid JSON, nothing is written. If an exception occurs partway through
     * parsing, the assignments already made stay in place. Failures are reported and logged, never
     * rethrown to the caller.
     */
    override fun handleConfigurationChange(newConfig: String) {
        runCatching { JSONObject(newConfig).parseLogLimits().parseSessionReplayConfig() }.onFailure { throwable ->
            val errorMessage = "Something Went Wrong While Handling Session Replay Configurations Change"
                .constructErrorMessage(throwable)

            InstabugCore.reportError(
                throwable,
                errorMessage,
            )

            InstabugSDKLogger.e(
                "IBG-Core",
                errorMessage,
                throwable,
            )
        }
    }

    /**
     * optInt falls back to 10240 for network logs and 500 for IBG logs when a key is missing or
     * not numeric. Returns the receiver so the session replay block can be parsed in the same
     * chain.
     */
    private fun JSONObject.parseLogLimits(): JSONObject {
        this@SessionReplayConfigImpl.networkLogLimit = optInt(
            "network_log_char_limit",
            10240,
        )

        this@SessionReplayConfigImpl.ibgLogsLimit =
            optInt(
                "instabug_log_char_limit",
                500,
            )

        return this
    }

    /**
     * When the "session_replay" object is absent, no property is touched, earlier values stay, and
     * null is returned. Otherwise each key falls back to its own default. "enabled" defaults to
     * false, so an object without that key turns session replay off.
     */
    private fun JSONObject.parseSessionReplayConfig(): JSONObject? {
        var sessionReplayConfig = optJSONObject("session_replay")
        sessionReplayConfig?.let {
            srAvailable =
                it.optBoolean("enabled", false)
            networkLogsAvailable =
                it.optBoolean("network", true)
            userStepsAvailable =
                it.optBoolean("user_steps", true)
            isReproScreenshotsAvailable = it.optBoolean("screenshots", true)
            screenshotsCompressionQuality = it.optDouble("screenshots_compression", 0.25).toFloat()
            ibgLogsAvailable = it.optBoolean("instabug_log", true)
            maxSDKSize = it.optDouble("max_sdk_mb", 50.0).toFloat()
            maxLogs = it.optInt("max_logs", 500)
            samplingRate = it.optInt("sampling_rate", 30)
            maxSessionSize = it.optDouble("max_session_mb", 15.0).toFloat()
            maxScreenshotsSizePerSession =
                it.optDouble("max_session_screenshots_mb", 2.0).toFloat()
            monitoringAvailableLocal = it.optBoolean("monitoring_metadata_enabled", true)
            // A missing "url" stores "broken_link", which sessionLinkPrefix then reports as null.
            internalSessionLinkPrefix = it.optString("url", "broken_link")
            callbackEnabled = it.optBoolean("callback_enabled", true)
        }
        return sessionReplayConfig
    }

    /**
     * Written only by parseLogLimits and read through getLogLimit for "NETWORK_LOG".
     */
    var networkLogLimit: Int by corePref(providers.networkLogLimitSpec())
        private set

    var ibgLogsLimit: Int by corePref(providers.ibgLogsLimitSpec())
        private set

    /**
     * Any type other than "IBG_LOG" or "NETWORK_LOG" gets Int.MAX_VALUE, which in effect means no
     * character limit.
     */
    override fun getLogLimit(logType: String): Int =
        when (logType) {
            "IBG_LOG" -> ibgLogsLimit
            "NETWORK_LOG" -> networkLogLimit
            else -> Int.MAX_VALUE
        }
}
