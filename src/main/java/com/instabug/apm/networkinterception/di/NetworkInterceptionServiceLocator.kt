package com.instabug.apm.networkinterception.di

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
                ApmDependencies.getCPAPMConfiguration() != null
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
