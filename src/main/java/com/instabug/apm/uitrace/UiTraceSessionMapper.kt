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
        putDeadClicks(item)
        putWebViewDeadClicks(item)
    }

    // Zero counts are left out of the payload
    private fun JSONObject.putDeadClicks(item: SessionCacheModel) {
        // With no session counts neither dead click key is written, even though "uis" may still
        // hold "uil".
        item.sessionCounts?.let { counts ->
            val sessionLevelDeadClicks = counts.droppedByRequestLimitCount().takeIf { it != 0 }
            if (sessionLevelDeadClicks != null) put("dcrl", sessionLevelDeadClicks)

            // The per-session dead click count depends on the number of UI traces, with 0 when the
            // trace list is null.
            val deadClickSessionLevel = counts.droppedBySessionLimitCount(item.uiTraces?.size ?: 0).takeIf { it != 0 }
            if (deadClickSessionLevel != null) put("dcsl", deadClickSessionLevel)
        }
    }

    private fun JSONObject.putWebViewDeadClicks(item: SessionCacheModel) {
        item.sessionCounts?.let { counts ->
            val sessionLevelDeadClicks = counts.webViewDroppedByRequestLimitCount().takeIf { it != 0 }
            if (sessionLevelDeadClicks != null) put("wv_dcrl", sessionLevelDeadClicks)

            // Same zero-skipping rule as the native dead clicks, but the count is derived from the
            // web view traces.
            val webViewDeadSessionLevel = counts.webViewDroppedBySessionLimitCount(item.webViewTraces).takeIf { it != 0 }
            if (webViewDeadSessionLevel != null) put("wv_dcsl", webViewDeadSessionLevel)
        }
    }
}
