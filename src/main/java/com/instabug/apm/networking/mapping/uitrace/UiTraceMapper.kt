package com.instabug.apm.networking.mapping.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * UI traces as the session JSON holds them: name, screen title, start and duration in µs,
 * battery level, power save mode, orientation, refresh rate, activity and module, whether the
 * app defined it, its UI hangs in µs and its activity's pre-created and created times in µs.
 */
internal class UiTraceMapper {
    /**
     * Keeps the list's order; an empty list gives an empty array.
     */
    fun toJsonArray(list: List<UiTraceCacheModel>) = JSONArray(list.map { trace ->
        JSONObject().apply {
            put("n", trace.name)
            put("t", trace.screenTitle)
            put("st", trace.timeStampMicros)
            put("dmus", trace.elapsedTimeMicro)
            put("bl", trace.batteryLevel)
            // Optional fields are left out when null rather than written as null.
            trace.powerSaveModeEnabled?.let { put("psm", it) }
            put("o", trace.screenOrientation)
            put("rr", trace.refreshRate)
            trace.activityName?.let { put("an", it) }
            trace.moduleName?.let { put("mn", it) }
            put("ud", trace.isUserDefined)
            // Hangs come from the snapshot; without one the h key is absent.
            trace.snapshot?.let { put("h", JSONArray(it.hangs)) }
            trace.preCreatedTimeMicro?.let { put("pcr_mus", it) }
            trace.createdTimeMicro?.let { put("cr_mus", it) }
        }
    })
}
