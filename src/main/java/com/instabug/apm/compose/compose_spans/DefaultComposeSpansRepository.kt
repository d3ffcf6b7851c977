/*
 * Pairs compose events into spans: events with the same spanId and composable name share one
 * pending capture set. A composition start opens that set, later events fill it, and a close hands
 * it to the handler for storage. Saved spans are tied to the session current when the span closes,
 * not when it started.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.configuration.ComposeConfiguration
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.model.ComposeSpan
import com.instabug.apm.compose.compose_spans.model.ComposeSpanCaptures
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.library.map.Mapper
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class DefaultComposeSpansRepository(
    private val handler: ComposeSpansHandler,
    private val sessionHandler: SessionHandler,
    private val mapper: Mapper<ComposeSpanCaptures, ComposeSpansCacheModel?>,
    private val nameSanitizer: Mapper<String, String?>,
    private val configurationProvider: ComposeConfiguration
) : ComposeSpansRepository {

    /**
     * Open spans keyed by buildSpanKey, capped at 50 entries by LimitedLinkedHashmap.
     */
    private val pendingSpans: MutableMap<String, ComposeSpanCaptures> = LimitedLinkedHashmap(50)

    override fun addEvent(event: ComposeSpan) {
        val spanKey = buildSpanKey(event)

        // A start event first ends any span still pending under the same key,
        // then starts a fresh one
        if (event is ComposeSpan.CompositionStarted) {
            endSpan(spanKey)
            // The start time comes from the CompositionStarted event itself, so updateSpan must run
            // after startSpan. Before that there is no entry to update.
            startSpan(spanKey, event)
            updateSpan(spanKey, event)
        } else if (event is ComposeSpan.RenderingEnded) {
            updateSpan(spanKey, event)
            endSpan(spanKey) // Last span for our model
        } else if (event is ComposeSpan.Disposed) {
            endSpan(spanKey)
        } else {
            updateSpan(spanKey, event)
        }
    }

    private fun endSpan(spanKey: String) {
        removeSpan(spanKey)?.let {
            sendSpan(it)
        }
    }

    /**
     * For spanId 7 and name Home the key is 7-Home, so the same id under another name is a
     * separate span.
     */
    private fun buildSpanKey(event: ComposeSpan) = "${event.spanId}-${event.composableName}"

    private fun startSpan(spanKey: String, event: ComposeSpan.CompositionStarted) {
        // If the sanitizer returns null no entry is made, and every later event for that key finds
        // nothing to update or close.
        nameSanitizer.map(event.composableName)?.let { sanitized ->
            pendingSpans[spanKey] = ComposeSpanCaptures(
                sanitized,
                event.shouldShowAsScreen && configurationProvider.isTracingAllowed,
                event.timeCapture.timeStampMicro
            )
        }
    }

    private fun removeSpan(spanKey: String) = pendingSpans.remove(spanKey)

    /**
     * Events for a key with no pending entry are dropped without notice.
     */
    private fun updateSpan(spanKey: String, event: ComposeSpan) {
        pendingSpans[spanKey]?.setCapture(event.spanType, event.timeCapture)
    }

    private fun sendSpan(spanCaptures: ComposeSpanCaptures) {
        // A null mapping drops the span; the session id may be null when no session is current.
        mapper.map(spanCaptures)?.let {
            val session = sessionHandler.currentSession
            handler.saveSpans(it, session?.id)
        }
    }
}
