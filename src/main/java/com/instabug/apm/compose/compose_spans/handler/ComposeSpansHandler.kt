package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

/** The stored compose spans, within the limits and counted per session. */
internal interface ComposeSpansHandler {
    /**
     * The session id may be null here; getSpans below always returns a list, never null.
     */
    fun saveSpans(model: ComposeSpansCacheModel, sessionId: String?)
    fun resetSpans()
    fun getSpans(sessionId: String): List<ComposeSpansCacheModel>
    fun clearSpans()
}
