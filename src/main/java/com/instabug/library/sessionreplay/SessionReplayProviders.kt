/*
 * Keeps one session replay configuration object and feeds it the two core events it reacts to. A
 * fetched features response reaches it as a raw string and a repro state as a modes map. Other
 * events are ignored.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionreplay.configurations.SessionReplayConfig
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigImpl

/**
 * Session replay's parts; each spec is a stored setting's key and its default.
 */
object SessionReplayProviders {
    /**
     * Built on the first read, whether that is an event or any other use. The default lazy mode is
     * synchronized, so concurrent first reads still share one instance.
     */
    val configurations: SessionReplayConfig by lazy { SessionReplayConfigImpl() }

    /** Joined at the start: the features response and the repro modes reach the configurations. */
    @JvmStatic
    fun onCoreEvent(event: IBGSdkCoreEvent) {
        // The raw response string and the modes map are passed on unchanged, and parsing is left
        // to the configuration.
        when (event) {
            is IBGSdkCoreEvent.FeaturesFetched -> configurations.handleConfigurationChange(event.response)
            is IBGSdkCoreEvent.ReproState -> configurations.handle(event.modesMap)
            else -> Unit
        }
    }

    /**
     * Each call builds a new pair. This is the only availability flag that defaults to false; the
     * network logs, repro screenshots, IBG logs, user steps and monitoring flags default to true.
     */
    fun srAvailableSpec() = "ibg_sr_available" to false
    fun networkLogsAvailableSpec() = "ibg_sr_network_logs_available" to true
    fun reproScreenshotsAvailableSpec() = "ibg_sr_repro_screenshots_available" to true
    fun screenshotsCompressionQualitySpec() = "ibg_sr_screenshots_compression" to 0.25f
    fun ibgLogsAvailableSpec() = "ibg_sr_ibg_logs_available" to true
    fun userStepsAvailableSpec() = "ibg_sr_user_steps_available" to true
    /**
     * The size defaults here and in the session and screenshots size specs are Floats, while the
     * log, sampling and limit defaults are Ints.
     */
    fun maxSdkSizeSpec() = "ibg_sr_max_sdk_size" to 50f
    fun maxLogsSpec() = "ibg_sr_max_logs" to 500
    fun samplingRateSpec() = "ibg_sr_sampling_rate" to 30
    fun maxSessionSizeSpec() = "ibg_sr_max_session_size" to 15f
    fun maxScreenshotsSizePerSessionSpec() = "ibg_sr_max_screenshots_size" to 2f
    fun monitoringAvailableSpec() = "ibg_sr_monitoring_available" to true
    /**
     * The only String default, matching the nullable String that the configuration exposes as
     * sessionLinkPrefix.
     */
    fun sessionLinkPrefixSpec() = "ibg_sr_session_link_prefix" to "broken_link"
    fun callbackEnabledSpec() = "ibg_sr_callback_enabled" to true
    fun networkLogLimitSpec() = "ibg_sr_network_log_limit" to 10240
    fun ibgLogsLimitSpec() = "ibg_sr_ibg_logs_limit" to 500
}
