package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** Writes an APM area's part of a session into the session's JSON. */
interface SessionJsonMapper {
    /**
     * A thrown JSONException reaches the caller of toJson.
     */
    @Throws(JSONException::class)
    fun map(model: SessionCacheModel, sessionJsonObject: JSONObject)
}

/** Attaches an APM area's data of a session to its model, before it is written as JSON. */
fun interface SessionCacheEnricher {
    fun enrich(sessionId: String, sessionCacheModel: SessionCacheModel)
}

/** Builds a session's JSON: each area's enricher runs, then each area's mapper. */
object SessionMapping {
    val enrichers = CopyOnWriteArrayList<SessionCacheEnricher>()
    val mappers = CopyOnWriteArrayList<SessionJsonMapper>()

    fun toJson(session: SessionCacheModel): JSONObject {
        // Enrichers run first, so mappers see the data they attached.
        enrichers.forEach { it.enrich(session.id, session) }
        // id and core_session_id are always written first; a mapper putting the same key replaces
        // them.
        val json = JSONObject().put("id", session.id).put("core_session_id", session.coreSessionId)
        mappers.forEach { it.map(session, json) }
        return json
    }
}
