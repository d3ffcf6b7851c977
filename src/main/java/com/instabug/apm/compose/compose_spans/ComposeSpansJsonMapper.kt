/*
 * Adds a compose spans object under "cps" to a session's JSON, built from the counts and span list
 * placed on the cache model before mapping.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpansJsonMapper(
    private val mapper: Mapper<List<ComposeSpansCacheModel>?, JSONArray?>
) : SessionJsonMapper {
    /**
     * Writes nothing unless compose span counts exist and their total is positive. Otherwise no
     * "cps" key is added.
     */
    override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
        val counts = model.composeSpansCounts?.takeIf { it.total > 0 } ?: return
        val serialized = JSONObject()

        val spans = model.composeSpans
        // dcsl is computed by the counts from the number of spans present, 0 when the list is
        // null, and is written only if positive.
        counts
            .calculateDcsl(spans?.size ?: 0)
            ?.takeIf { it > 0 }?.let { serialized.put("dcsl", it) }

        counts.dcrl.takeIf { it > 0 }
            ?.let { serialized.put("dcrl", it) }

        // cl is omitted when the array mapper returns null.
        mapper.map(spans)?.let { serialized.put("cl", it) }

        sessionJsonObject.put("cps", serialized)
    }
}
