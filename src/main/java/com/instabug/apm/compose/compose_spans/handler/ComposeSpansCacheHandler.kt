/*
 * Declares storage operations on compose span rows: inserting and listing a session's spans,
 * trimming per session and overall, resetting durations and deleting all.
 */
package com.instabug.apm.compose.compose_spans.handler

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel

/** The rows of table apm_compose_spans. */
internal interface ComposeSpansCacheHandler {
    fun insertSpan(model: ComposeSpansCacheModel, sessionId: String): Long
    fun resetSpanDurations()
    fun getSpans(sessionId: String): List<ComposeSpansCacheModel>?
    fun trimSessionSpans(sessionId: String, limit: Int): Int
    fun trimSpans(limit: Int)
    fun deleteAllSpans()
}
