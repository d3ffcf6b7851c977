/*
 * Converts app flows between their database and JSON forms. Two mappers turn a new flow and an
 * attribute into the column values of their rows. A parser folds the rows of a flow-attribute join
 * back into flows. A last mapper writes flows with the short keys of the session JSON. Each column
 * named here must exist in the query read, because getColumnIndexOrThrow throws otherwise.
 */
package com.instabug.apm.appflow.model

import android.content.ContentValues
import android.database.Cursor
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser
import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowContentValuesMapper : Mapper<AppFlowInsertionModel, ContentValues> {
    override fun map(from: AppFlowInsertionModel) = ContentValues().apply {
        put("name", from.name)
        put("timestamp", from.startTimestamp)
        put("start_time_mu", from.startTimeMicro)
        put("app_launch_id", from.appLaunchId)
        put("first_core_session_id", from.coreSessionId)
        put("apm_session_id", from.sessionId)
        // The Boolean is stored as an integer, and the parser reads it back with getInt(...) == 1.
        put("is_background", from.inBackground)
    }
}

internal class AppFlowAttributeContentValuesMapper : Mapper<AppFlowAttributeModel, ContentValues> {
    override fun map(from: AppFlowAttributeModel) = ContentValues().apply {
        put("flow_id", from.flowId)
        put("key", from.key)
        put("value", from.value)
    }
}

/** Reads the rows of flows joined with their attributes, one row per attribute, into flows. */
internal class AppFlowCursorParser : Parser<Cursor?, List<AppFlow>> {
    /**
     * The linked map groups rows by flow id and keeps first-seen order. For example, a flow with
     * three attributes arriving as three rows becomes one AppFlow with three entries, and its
     * fields are read only from the first row.
     */
    override fun parse(input: Cursor?): List<AppFlow> {
        val flows = linkedMapOf<Long, AppFlow>()
        // A null cursor gives an empty list. This parser never closes the cursor, so closing it
        // stays with the caller.
        val cursor = input ?: return emptyList()
        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val flow = flows.getOrPut(id) {
                val end = cursor.getColumnIndexOrThrow("end_time_mu")
                AppFlow(
                    id = id,
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    startTimeStampMicro = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")),
                    startTimeMicro = cursor.getLong(cursor.getColumnIndexOrThrow("start_time_mu")),
                    endTimeMicro = if (cursor.isNull(end)) null else cursor.getLong(end),
                    isEnded = cursor.getInt(cursor.getColumnIndexOrThrow("is_ended")) == 1,
                    endReason = cursor.getInt(cursor.getColumnIndexOrThrow("end_reason")),
                    startedInBackground = cursor.getInt(cursor.getColumnIndexOrThrow("is_background")) == 1,
                    coreSessionId = cursor.getString(cursor.getColumnIndexOrThrow("first_core_session_id")),
                )
            }
            // A row with a NULL key adds no attribute, so a flow without attributes still appears,
            // with an empty map.
            val key = cursor.getString(cursor.getColumnIndexOrThrow("key")) ?: continue
            flow.attributes[key] = cursor.getString(cursor.getColumnIndexOrThrow("value"))
        }
        return flows.values.toList()
    }
}

/**
 * Flows as the session JSON holds them: name, start, duration in µs once ended, attributes,
 * started in background, end reason.
 */
internal class AppFlowMapper : Mapper<Collection<AppFlow>?, JSONArray?> {
    /**
     * A null or empty collection gives null, not an empty array.
     */
    override fun map(from: Collection<AppFlow>?): JSONArray? = from?.takeIf { it.isNotEmpty() }?.let { flows ->
        JSONArray(flows.map { flow ->
            JSONObject().apply {
                put("n", flow.name)
                // "st" is the wall-clock start, while the duration comes from the monotonic start.
                put("st", flow.startTimeStampMicro)
                // For a start of 1000 µs and an end of 4500 µs, "dmus" is 3500. The key is left
                // out while the end time is null.
                flow.duration?.let { put("dmus", it) }
                if (flow.attributes.isNotEmpty()) put("att", JSONObject(flow.attributes))
                put("bg", flow.startedInBackground)
                put("er", flow.endReason)
            }
        })
    }
}
