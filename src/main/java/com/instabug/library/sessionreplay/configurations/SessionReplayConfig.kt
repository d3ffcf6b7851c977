/*
 * Declares the session replay settings and the two inputs that change them: a repro modes map and
 * a features response string. The read-only values are availability flags and size and count
 * limits. The writable ones are enable switches, with separate SDK and local variants for repro
 * steps and screenshots.
 */
package com.instabug.library.sessionreplay.configurations

interface SessionReplayConfig {
    var isEnabled: Boolean
    var isReproStepsEnabledSDK: Boolean
    var isReproScreenShotsEnabledSDK: Boolean
    val isSrAvailable: Boolean
    val isNetworkLogsAvailable: Boolean
    val isReproScreenshotsAvailable: Boolean
    val screenshotsCompressionQuality: Float
    val isIbgLogsAvailable: Boolean
    val isUserStepsAvailable: Boolean
    val maxSDKSize: Float
    val maxLogs: Int
    val samplingRate: Int
    val maxSessionSize: Float
    val maxScreenshotsSizePerSession: Float
    val isMonitoringAvailable: Boolean
    var isNetworkLogsEnabled: Boolean
    var isIbgLogsEnabled: Boolean
    var isUserStepsEnabled: Boolean
    var isReproEnabled: Boolean
    var isReproStepsEnabledLocal: Boolean
    var isReproScreenshotsEnabledLocal: Boolean
    val isNetworkAndIbgLogsEnabled: Boolean
    val isIbgLogsActive: Boolean
    val isUserStepsActive: Boolean
    val reproProxyAuthId: Int
    val sessionLinkPrefix: String?
    val callbackEnabled: Boolean

    /**
     * Called by SessionReplayProviders.onCoreEvent with a ReproState event's modes map.
     */
    fun handle(modesMap: Map<*, *>)
    fun isReproStepsEnabled(): Boolean
    fun isReproScreenshotsEnabled(): Boolean
    /**
     * Called by SessionReplayProviders.onCoreEvent with a FeaturesFetched event's response.
     */
    fun handleConfigurationChange(newConfig: String)
    /**
     * Returns a limit looked up by the name of a log type.
     */
    fun getLogLimit(logType: String): Int
}
