package com.instabug.apm.compose.compose_spans.model

/**
 * A session's compose span counts: [total] spans were recorded in all and [dcrl] of them were
 * dropped by the request limit.
 */
class ComposeSpansCounts(val total: Int, val dcrl: Int) {
    /** The spans dropped by the store limit: those recorded, less the [spanCount] kept and [dcrl]. */
    fun calculateDcsl(spanCount: Int): Int = (total - spanCount - dcrl).coerceAtLeast(0)
}
