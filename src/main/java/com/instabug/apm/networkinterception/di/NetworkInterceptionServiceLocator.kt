package com.instabug.apm.networkinterception.di

import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfig
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionSettingsImpl
import com.instabug.apm.networkinterception.external_network_trace.ExternalTraceFactory
import com.instabug.apm.networkinterception.external_network_trace.W3CTraceIdGenerator
import com.instabug.apm.networkinterception.map.toSnapshot
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository
import com.instabug.apm.networkinterception.sanitization.NetworkLogSanitizerFactory
import com.instabug.apm.networkinterception.sanitization.SanitizerFactory
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.utils.IBGDomainProvider
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** Makes the parts of the network logs' interception from the APM ones. */
internal object NetworkInterceptionServiceLocator {
    /** Holds the app's network log listener. */
    @JvmStatic
    val networkInterceptionRepository = NetworkInterceptionRepository()

    /** The interception settings, or null while there are no APM preferences. */
    @JvmStatic
    fun getNetworkInterceptionSettings(): NetworkInterceptionConfig? =
        ApmDependencies.getPreferencePropertyFactory()?.let { factory ->
            NetworkInterceptionSettingsImpl(ApmDependencies.getApmConfigurationProvider(), factory) {
                // The app counts as cross-platform while a CP APM configuration exists; checked on
                // each call.
                ApmDependencies.getCPAPMConfiguration() != null
            }
        }

    /**
     * Takes the "network_logs" part of the APM settings (available when its "enabled" is true): the
     * W3C trace id switches and the interception settings, absent keys at their stored defaults.
     * Without it, or with it off, network logs are unavailable and the settings go back to their defaults.
     */
    val configurationHandler = object : ConfigurationHandler {
        // jsonObject is the whole APM settings; null is treated like a missing section.
        override fun parseConfigurations(jsonObject: JSONObject?) {
            // A missing, non-object or disabled network_logs section resets everything instead.
            val network = jsonObject?.optJSONObject("network_logs")?.takeIf { it.optBoolean("enabled", false) } ?: return reset()
            ApmDependencies.getApmConfigurationProvider().run {
                // Reached only with the section present and enabled.
                setNetworkLogsFeatureAvailable(true)
                // Absent keys default to on for the trace id and off for both attachings.
                setW3CNetworkExternalTraceIdEnabled(network.optBoolean("w3c_network_external_trace_id_enabled", true))
                setAttachingCapturedW3CExternalTraceIdFeatureAvailable(network.optBoolean("attaching_captured_w3c_external_trace_id_enabled", false))
                setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(network.optBoolean("attaching_generated_w3c_external_trace_id_enabled", false))
            }
            // Skipped while there are no APM preferences, so the interception settings keep their
            // values.
            getNetworkInterceptionSettings()?.run {
                // Sanitization and CP native interception default to on, network spans to off.
                setKeywordSanitizationFeatureEnabled(network.optBoolean("keyword_sanitization_enabled", true))
                setNetworkSpansFeatureEnabled(network.optBoolean("network_spans_enabled", false))
                setCpNativeInterceptionFeatureEnabled(network.optBoolean("cp_native_interception_enabled", true))
                // The array replaces the keywords and duplicates merge; an empty one leaves none,
                // and no array brings back the defaults.
                network.optJSONArray("sanitization_keywords")?.let { setIBGSanitizationKeywords(List(it.length(), it::getString).toSet()) }
                    ?: resetSanitizationKeywords()
            }
        }

        // Also runs when the settings come without a usable network_logs section.
        override fun reset() {
            ApmDependencies.getApmConfigurationProvider().resetNetworkLogsConfigurations()
            getNetworkInterceptionSettings()?.reset()
        }
    }

    /** A network request's wrapper, which gives the request its W3C trace context. */
    @JvmStatic
    fun createNetworkLogWrapper() = APMNetworkLogWrapper(
        ExternalTraceFactory(
            ApmDependencies.getApmConfigurationProvider(),
            W3CTraceIdGenerator({ TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) }, { Random.nextInt().toLong() }),
        )
    )

    /**
     * The sanitizers that a network log goes through, in order: the one that drops the query
     * parameters of the SDK's own requests, then the app's listener; each only while it is on.
     */
    @JvmStatic
    fun getNetworkLogSanitizers(): List<Sanitizer<APMNetworkLog>> = listOfNotNull(
        SanitizerFactory(getNetworkInterceptionSettings(), IBGDomainProvider()).create(),
        NetworkLogSanitizerFactory(
            Mapper<APMNetworkLog, NetworkLogSnapshot> { it.toSnapshot() },
            ApmDependencies.getApmConfigurationProvider(),
            networkInterceptionRepository,
            ApmDependencies.getApmLogger(),
        ).create(),
    )
}
