/*
 * Turns a batch of sessions into a JSON body made of common_keys plus a sessions array, and wraps
 * that body in a POST request to /sessions.
 */
package com.instabug.library.model.session

import com.instabug.library.networkv2.request.Request
import org.json.JSONArray
import org.json.JSONObject

object SessionMapper {
    @JvmStatic
    fun toJson(batch: SessionsBatchDTO): JSONObject = JSONObject()
        .put("common_keys", JSONObject(batch.commonKeys))
        .put("sessions", JSONArray(batch.sessions.map { JSONObject(it) }))

    @JvmStatic
    fun toRequest(json: JSONObject): Request = Request(Request.POST, "/sessions", json)
}
