/*
 * Reads and writes one rule under the same four keys, so toJson's text read back by fromJson gives
 * the rule again.
 */
package com.instabug.crash.models

import org.json.JSONArray
import org.json.JSONObject

/** A rule of the ignored non-fatals; an empty field is no criterion. */
class CrashEventModel {
    var exceptionName: String? = null
    var message: String? = null
    var appVersions: List<String>? = null
    var original: String? = null

    /**
     * Absent or empty strings become null, so they set no criterion; a missing app_versions array
     * leaves null. Text that is not a JSON object throws.
     */
    fun fromJson(json: String) {
        val rule = JSONObject(json)
        exceptionName = rule.optString(EXCEPTION_NAME).ifEmpty { null }
        message = rule.optString(MESSAGE).ifEmpty { null }
        appVersions = rule.optJSONArray(APP_VERSIONS)?.let { versions ->
            List(versions.length()) { versions.optString(it) }
        }
        original = rule.optString(ORIGINAL).ifEmpty { null }
    }

    /**
     * JSONObject.put drops a key whose value is null, so unset fields are left out.
     */
    fun toJson(): String = JSONObject()
        .put(EXCEPTION_NAME, exceptionName)
        .put(MESSAGE, message)
        .put(APP_VERSIONS, appVersions?.let { JSONArray(it) })
        .put(ORIGINAL, original)
        .toString()

    private companion object {
        const val EXCEPTION_NAME = "exception_name"
        const val MESSAGE = "message"
        const val APP_VERSIONS = "app_versions"
        const val ORIGINAL = "original"
    }
}
