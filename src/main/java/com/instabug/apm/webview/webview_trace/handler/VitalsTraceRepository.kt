/*
 * Keeps one TraceAggregator per trace id in traces and routes each event to it. recordEvent first
 * finishes a trace the event ends, then creates one the event starts, then feeds the event to that
 * id's aggregator. A follow-up event returned by the aggregator goes back through recordEvent.
 * Finishing reports a complete model to sink when allowed and always drops the aggregator. Turning
 * the feature off empties traces on the next call that checks it.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.di.Provider
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceStartEvent
import com.instabug.library.map.Mapper

internal class VitalsTraceRepository(
    private val configurations: WebViewTraceConfiguration,
    private val sink: TraceSink,
    private val aggregatorProvider: Provider<TraceAggregator?>,
    private val mapper: Mapper<WebViewTraceModel, WebViewCacheModel?>,
    private val traces: MutableMap<Long, TraceAggregator>
) : WebViewTraceRepository {

    override fun recordEvent(traceId: Long, event: TraceEvent) {
        // Events nested five levels deep or more are dropped
        if (!checkEnabled() || event.depth() >= 5) {
            return
        }
        // Finishing before creating lets an event that both ends and starts a trace replace the
        // old aggregator with a fresh one, which then receives that same event.
        finishIfNeeded(event, traceId)
        createTraceIfRequested(event, traceId)
        applyEventToTrace(traces, traceId, event)
    }

    private fun applyEventToTrace(
        aggregatorMap: MutableMap<Long, TraceAggregator>,
        traceId: Long,
        event: TraceEvent
    ) {
        val aggregator = aggregatorMap[traceId] ?: return
        val vitalsEvent = aggregator.handleEvent(event)
        if (vitalsEvent != null)
            // The follow-up event passes the enabled and depth checks again before it is handled.
            recordEvent(traceId, vitalsEvent)
    }

    private fun createTraceIfRequested(event: TraceEvent, traceId: Long) {
        if (event is TraceStartEvent && event.startsTrace()) {
            createTraceIfAbsent(traces, traceId)
        }
    }

    private fun finishIfNeeded(event: TraceEvent, traceId: Long) {
        if (event.endsTrace()) {
            finishTrace(traces, traceId)
        }
    }

    override fun removeTrace(uiTraceId: Long) {
        if (!checkEnabled()) return
        // filter and map build a separate key list first, so finishTrace can remove entries
        // without changing the map while it is being iterated.
        traces.entries
            .filter { it.value.getCurrentTrace()?.uiTraceId == uiTraceId }
            .map { it.key }
            .forEach { finishTrace(traces, it) }
    }

    private fun finishTrace(aggregatorMap: MutableMap<Long, TraceAggregator>, traceId: Long) {
        aggregatorMap[traceId]
            ?.getCurrentTrace()
            ?.let { trace ->
                if (trace.isComplete() && shouldReport(trace)) {
                    // A null mapping skips the report, and the entry is still removed below.
                    trace.toSnapshotPair()?.let(::report)
                }
            }

        // The entry is removed whether or not anything was reported, so a finished id needs a new
        // start event before it is tracked again.
        aggregatorMap.remove(traceId)
    }

    private fun WebViewTraceModel.toSnapshotPair(): Pair<WebViewCacheModel, Long>? =
        mapper.map(this)?.let { Pair(it, uiTraceId) }

    private fun report(traceData: Pair<WebViewCacheModel, Long>) =
        sink.saveWebViewTrace(traceData.first, traceData.second)

    /**
     * A fullScreen of null or false is reported only when partial views are enabled.
     */
    private fun shouldReport(model: WebViewTraceModel) =
        configurations.partialViewEnabled || model.fullScreen == true

    private fun createTraceIfAbsent(
        aggregatorMap: MutableMap<Long, TraceAggregator>,
        traceId: Long,
    ) {
        if (!aggregatorMap.containsKey(traceId)) {
            // A null result from the provider leaves the id untracked, which makes startTrace
            // return false.
            aggregatorProvider()?.let { aggregatorMap[traceId] = it }
        }
    }

    override fun startTrace(traceId: Long): Boolean {
        createTraceIfAbsent(traces, traceId)
        return traces.containsKey(traceId)
    }

    /**
     * containsKey is read before finishTrace removes the entry, so the result tells whether a
     * trace was open.
     */
    override fun endTrace(traceId: Long): Boolean = traces.containsKey(traceId).also { finishTrace(traces, traceId) }

    override fun isTracing(traceId: Long): Boolean {
        // An id with no aggregator reports true.
        return traces[traceId]?.hasActiveTrace ?: true
    }

    override fun isVitalsEnabled(traceId: Long): Boolean {
        return traces[traceId]?.isVitalsEnabled() ?: false
    }

    private fun checkEnabled(): Boolean {
        val enabled = configurations.enabled

        if (!enabled) {
            // Open traces are dropped here without being reported.
            traces.clear()
        }

        return enabled
    }
}
