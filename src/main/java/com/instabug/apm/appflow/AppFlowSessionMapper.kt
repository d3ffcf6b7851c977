/*
 * Writes a session's app flow and execution trace data into the session JSON under the ts key. For
 * each kind it splits the stored total into a count dropped by the session limit and a count
 * dropped by the request limit. It sums those counts across both kinds and merges the two mapped
 * arrays into one trace list. Each sum is written only when positive, and the list only when it is
 * not empty.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.cache.model.ExecutionTrace
import com.instabug.apm.cache.model.SessionAppFlowCounts
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.library.map.Mapper
import com.instabug.library.util.extenstions.plus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class AppFlowSessionMapper(
    private val appFlowMapper: Mapper<Collection<AppFlow>?, JSONArray?>,
    private val executionTraceMapper: Mapper<List<ExecutionTrace>?, JSONArray?>
) : SessionJsonMapper {

    @Throws(JSONException::class)
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        // Nothing is written when counts are null or totals plus flow count are all zero.
        model.appFlowCounts?.takeIf {
            hasSessionData(it, model.appFlows?.size ?: 0)
        }?.apply {
            val executionTraceCountSplit =
                split(executionTracesTotal, model.executionTraces?.size ?: 0, executionTracesDroppedByRequestLimit)
            val appFlowCountSplit = split(appFlowsTotal, model.appFlows?.size ?: 0, appFlowsDroppedByRequestLimit)

            val execTracesArray = executionTraceMapper.map(model.executionTraces)
            val appFlowsArray = appFlowMapper.map(model.appFlows)

            val tsObject = JSONObject()
            with(tsObject) {
                val dcsl = executionTraceCountSplit.first + appFlowCountSplit.first
                val dcrl = executionTraceCountSplit.second + appFlowCountSplit.second
                if (dcsl > 0) put(DCSL, dcsl)
                if (dcrl > 0) put(DCRL, dcrl)
                (execTracesArray + appFlowsArray)?.takeIf { arrayData -> arrayData.length() > 0 }?.let { arrayData ->
                    put(TRACE_LIST, arrayData)
                }
            }

            // ts is put even when it ends up empty, as long as the counts passed the check above.
            sessionJsonObject.put(TR_SPANS, tsObject)
        }

    }

    private fun hasSessionData(
        counts: SessionAppFlowCounts,
        appFlowsSize: Int
    ) = counts.appFlowsTotal + counts.executionTracesTotal + appFlowsSize > 0

    /**
     * Here limit is the stored total, size is the number of items kept and used is the number
     * dropped by the request limit. For example, a total of 15 with 10 kept and 2 request drops
     * gives remaining 5 and the result (3, 2). If the drops exceed what remains, or the total is
     * not positive, both counts are 0.
     */
    private fun split(limit: Int, size: Int, used: Int): Pair<Int, Int> {
        val remaining = limit - size

        return when {
            limit <= 0 || remaining <= 0 || remaining < used -> 0 to 0

            else -> (remaining - used) to used
        }
    }

    companion object {
        private const val DCSL = "dcsl"
        private const val DCRL = "dcrl"
        private const val TRACE_LIST = "tl"
        private const val TR_SPANS = "ts"
    }
}
