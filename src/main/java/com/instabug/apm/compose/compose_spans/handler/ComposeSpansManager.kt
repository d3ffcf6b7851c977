/*
 * Coordinates storing Compose spans with session metadata counters. saveSpans inserts a span only
 * when the configuration is enabled and a session id is present. After a successful insert it
 * increments the session total, then trims the session to the request limit and the table to the
 * store limit. Only rows removed by the session trim are added to the dropped count.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfiguration
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger

internal class ComposeSpansManager(
    private val composeSpansCacheHandler: ComposeSpansCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: ComposeConfiguration,
    private val logger: InternalLogger,
) : ComposeSpansHandler {

    override fun saveSpans(model: ComposeSpansCacheModel, sessionId: String?) {
        if (sessionId != null) {
            // When the feature is disabled, nothing is stored and no counter changes.
            val spanId: Long? = if (configurations.enabled) {
                composeSpansCacheHandler.insertSpan(model, sessionId)
            } else {
                null
            }
            // A -1 id means the insert failed, so the counters and trimming are skipped too.
            if (spanId != null && spanId != -1L) {
                metaDataCacheHandler.addToComposeSpansTotalCount(sessionId, 1)
                val spansDeletedCount =
                    composeSpansCacheHandler.trimSessionSpans(sessionId, configurations.appliedRequestLimit)
                // Rows removed by this global trim are not added to any session's dropped count.
                composeSpansCacheHandler.trimSpans(configurations.appliedStoreLimit)
                if (spansDeletedCount > 0) {
                    metaDataCacheHandler.addToComposeSpansDroppedCount(sessionId, spansDeletedCount)
                    logger.logDebug("Composable spans dropped count: $spansDeletedCount")
                }
            }
        } else {
            logger.logError("No sessions found, skipping saving compose spans")
        }
    }

    override fun resetSpans() {
        composeSpansCacheHandler.resetSpanDurations()
    }

    override fun getSpans(sessionId: String): List<ComposeSpansCacheModel> {
        // A failed read is shown to callers as an empty list.
        return composeSpansCacheHandler.getSpans(sessionId) ?: emptyList()
    }

    override fun clearSpans() {
        composeSpansCacheHandler.deleteAllSpans()
        // Counts are reset together with the rows, so the totals match the now-empty table.
        metaDataCacheHandler.resetComposeSpansCounts()
    }
}
