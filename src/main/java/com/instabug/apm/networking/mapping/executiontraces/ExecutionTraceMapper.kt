/*
 * Turns a list of execution traces into a JSON array with one compact object per trace. map
 * delegates to toJsonArray, which builds each object with traceToJson, and attributesToJson nests
 * the attributes. A null or empty list gives null rather than an empty array, and getMapper
 * returns a new instance on every call.
 */
package com.instabug.apm.networking.mapping.executiontraces

import com.instabug.apm.cache.model.ExecutionTrace
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ExecutionTraceMapper : Mapper<List<ExecutionTrace>?, JSONArray?> {

    override fun map(from: List<ExecutionTrace>?): JSONArray? {
        return toJsonArray(from)
    }

    private fun traceToJson(trace: ExecutionTrace): JSONObject {
        val obj = JSONObject()
        obj.put("n", trace.name)
        obj.put("st", trace.startTime)
        obj.put("dmus", trace.duration)
        // The att key is written only when attributes are non-null and non-empty, so a trace
        // without attributes has no att entry at all.
        trace.attributes?.takeIf { it.isNotEmpty() }?.let { attributes ->
            obj.put("att", attributesToJson(attributes))
        }

        obj.put("bg", trace.startedInBackground)

        return obj
    }

    @Suppress("DEPRECATION")
    fun toJsonArray(list: List<ExecutionTrace>?): JSONArray? {
        return list?.takeIf { it.isNotEmpty() }?.map { traceToJson(it) }?.let { traceJsonList ->
            JSONArray(traceJsonList)
        }
    }

    private fun attributesToJson(map: Map<String, Any>): JSONObject {
        val obj = JSONObject()
        for (key in map.keys) {
            // Values are put as they are, and non-string values keep their JSON types.
            obj.put(key, map[key])
        }
        return obj
    }

    companion object {

        @JvmStatic
        fun getMapper(): Mapper<List<ExecutionTrace>?, JSONArray?> {
            return createMapper()
        }

        private fun createMapper(): Mapper<List<ExecutionTrace>?, JSONArray?> {
            return ExecutionTraceMapper()
        }
    }
}
