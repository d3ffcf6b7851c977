package com.instabug.apm.cache.model

import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCounts
import com.instabug.library.model.common.Session

/**
 * An APM session: its [id] and the core session it belongs to, with the data that the APM areas
 * attach to it before it is written as JSON.
 */
class SessionCacheModel(override val id: String, val coreSessionId: String?) : Session {
    /**
     * Each area's data stays null until that area attaches it.
     */
    var appFlowCounts: SessionAppFlowCounts? = null
    var appFlows: List<AppFlow>? = null
    var executionTraces: List<ExecutionTrace>? = null
    /**
     * Visible only inside this module.
     */
    internal var composeSpans: List<ComposeSpansCacheModel>? = null
    var composeSpansCounts: ComposeSpansCounts? = null
    var uiTraces: List<UiTraceCacheModel>? = null
    /**
     * Used with uiTraces and webViewTraces to work out how many traces the session's limit
     * dropped.
     */
    var sessionCounts: SessionUiTraceCounts? = null
    var webViewTraces: List<*>? = null
}

/**
 * A session's counts: [appFlowsTotal] flows were recorded in all and
 * [appFlowsDroppedByRequestLimit] of them were dropped by the request limit; [executionTracesTotal]
 * and [executionTracesDroppedByRequestLimit] the same for execution traces.
 */
class SessionAppFlowCounts(
    var appFlowsTotal: Int = 0,
    var executionTracesTotal: Int = 0,
    var executionTracesDroppedByRequestLimit: Int = 0,
    var appFlowsDroppedByRequestLimit: Int = 0,
)

/** A custom trace of the app's code. */
class ExecutionTrace(
    val name: String?,
    val startTime: Long,
    val duration: Long,
    val attributes: Map<String, Any>?,
    val startedInBackground: Boolean,
)
