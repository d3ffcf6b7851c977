package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper

import org.json.JSONObject

/**
 * Adds the "uis" object to a session JSON only when there are UI traces or a positive total count.
 */
internal class UiTraceSessionMapper(
    private val mapper: UiTraceMapper
) : SessionJsonMapper {
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {

        val uiTraceList = model.uiTraces
        // An empty trace list becomes null, so no empty "uil" array is ever written.
        val jsonTraceList = uiTraceList?.takeIf { it.isNotEmpty() }?.let { mapper.toJsonArray(it) }
        val traceMetrics = model.sessionCounts

        var jsonObject: JSONObject? = null

        // With no traces and a total count of zero or no counts at all, jsonObject stays null and
        // "uis" is not added.
        if ((traceMetrics?.totalCount() ?: 0) > 0 || jsonTraceList != null) {
            jsonObject = JSONObject()
        }

        jsonObject?.apply {
            putTraceMetrics(model)
            jsonTraceList?.let {
                put("uil", it)
            }
        }?.let {
            sessionJsonObject.put("uis", it)
        }
    }

    private fun JSONObject.putTraceMetrics(item: SessionCacheModel) {
        putDroppedCounts(item)
        putWebViewDroppedCounts(item)
    }

    // Zero counts are left out of the payload
    private fun JSONObject.putDroppedCounts(item: SessionCacheModel) {
        // With no session counts neither dropped count key is written, even though "uis" may still
        // hold "uil".
        item.sessionCounts?.let { counts ->
            val droppedByRequestLimit = counts.droppedByRequestLimitCount().takeIf { it != 0 }
            if (droppedByRequestLimit != null) put("dcrl", droppedByRequestLimit)

            // The count dropped by the session's limit depends on the number of UI traces, with 0
            // when the trace list is null.
            val droppedBySessionLimit = counts.droppedBySessionLimitCount(item.uiTraces?.size ?: 0).takeIf { it != 0 }
            if (droppedBySessionLimit != null) put("dcsl", droppedBySessionLimit)
        }
    }

    private fun JSONObject.putWebViewDroppedCounts(item: SessionCacheModel) {
        item.sessionCounts?.let { counts ->
            val droppedByRequestLimit = counts.webViewDroppedByRequestLimitCount().takeIf { it != 0 }
            if (droppedByRequestLimit != null) put("wv_dcrl", droppedByRequestLimit)

            // Same zero-skipping rule as the UI traces' dropped counts, but the count is derived
            // from the web view traces.
            val droppedBySessionLimit = counts.webViewDroppedBySessionLimitCount(item.webViewTraces).takeIf { it != 0 }
            if (droppedBySessionLimit != null) put("wv_dcsl", droppedBySessionLimit)
        }
    }
}
