package com.instabug.apm.networkinterception.sanitization

import android.net.Uri
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.diagnostics.IBGDiagnostics

/**
 * Sanitizes the URL query parameters for [APMNetworkLog] instances.
 *
 * This implementation will only sanitize query params that are sent to an Instabug domain.
 * Any other domains will be untouched by this.
 *
 * @param instabugDomains Instabug domains where sanitization should occur.
 * @param sanitizationQueries Set of query params keys that should be sanitized
 */
internal class QueryParamSanitizer(
    private val instabugDomains: Set<String>,
    private val sanitizationQueries: Set<String>
) : Sanitizer<APMNetworkLog> {

    private fun isInstabugDomain(uri: Uri): Boolean =
        instabugDomains.any { uri.host.equals(it, ignoreCase = true) }

    override fun sanitize(item: APMNetworkLog) = item.apply {
        try {
            val uri = url?.run { Uri.parse(this) }

            uri?.also {
                // Hosts outside the configured domains keep their full URL, including sensitive
                // query params.
                if (isInstabugDomain(it))
                    url = sanitize(uri).toString()
            }
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatal(e, "failed to parse string to uri: $url")
        }
    }

    private fun sanitize(uri: Uri) = uri.buildUpon()
        .clearQuery()
        .run {
            // Keys match case-insensitively, so configuring "token" also strips "Token" and
            // "TOKEN".
            val sanitizationQueriesLowercase = sanitizationQueries.map { it.lowercase() }

            // The query is rebuilt without the listed keys; a key repeated in the URL keeps all
            // its values.
            uri.queryParameterNames
                .asSequence()
                .filterNot { sanitizationQueriesLowercase.contains(it.lowercase()) }
                .forEach { key -> uri.getQueryParameters(key).forEach { appendQueryParameter(key, it) } }

            build()
        }
}
