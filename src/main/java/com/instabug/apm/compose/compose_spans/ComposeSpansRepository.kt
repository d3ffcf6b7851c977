package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.compose_spans.model.ComposeSpan

/** Builds compose spans from their events and hands on the complete ones. */
interface ComposeSpansRepository {
    /**
     * Takes one event per call; a span may need several events before it is complete.
     */
    fun addEvent(event: ComposeSpan)
}
