/*
 * Builds the listener-backed network log sanitizer only when three conditions hold: a listener is
 * registered in the repository, the listener feature is enabled in the APM configuration, and a
 * mapper was supplied. If any of these is missing, create returns null and no listener
 * sanitization happens.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.repository.NetworkInterceptionRepository
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class NetworkLogSanitizerFactory(
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>?,
    private val apmConfigurationProvider: ApmConfiguration,
    private val networkInterceptionRepo: NetworkInterceptionRepository,
    private val logger: InternalLogger
) : Factory<Sanitizer<APMNetworkLog>> {

    override fun create(): Sanitizer<APMNetworkLog>? {
        return networkInterceptionRepo.getNetworkLogListener()
            ?.takeIf { apmConfigurationProvider.isNetworkLogListenerEnabled() }
            ?.run {
                mapper?.let {
                    // Inside run, this is the listener from the repository.
                    NetworkLogSanitizer(this, it, logger)
                }
            }
    }

}
