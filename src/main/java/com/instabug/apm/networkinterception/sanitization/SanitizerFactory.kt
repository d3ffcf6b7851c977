/*
 * Builds the query-parameter sanitizer when keyword sanitization is active, and returns null when
 * it is off or there is no configuration. The Instabug and APM domains are read from the provider
 * once, when create runs. The sanitizer then strips the configured keywords only from URLs on
 * those hosts.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.configuration.NetworkInterceptionConfig
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.factory.Factory
import com.instabug.library.networkv2.utils.IBGDomainProvider

internal class SanitizerFactory(
    private val configuration: NetworkInterceptionConfig?,
    private val domainProvider: IBGDomainProvider
) : Factory<Sanitizer<APMNetworkLog>> {
    override fun create(): Sanitizer<APMNetworkLog>? {
        return if (configuration != null && configuration.isKeywordSanitizationActive()) {
            QueryParamSanitizer(
                instabugDomains = setOf(
                    domainProvider.getInstabugDomain(),
                    domainProvider.getAPMDomain()
                ),
                sanitizationQueries = configuration.getIBGSanitizationKeywords()
            )
        } else null
    }
}
