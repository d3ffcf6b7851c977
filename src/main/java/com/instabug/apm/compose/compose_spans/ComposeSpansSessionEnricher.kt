/*
 * Fills a session cache model's composeSpans with the spans the handler returns for that session
 * id, replacing whatever list the model held.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher

internal class ComposeSpansSessionEnricher(
    private val composeSpansHandler: ComposeSpansHandler
) : SessionCacheEnricher {
    override fun enrich(sessionId: String, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.composeSpans = composeSpansHandler.getSpans(sessionId)
    }
}
