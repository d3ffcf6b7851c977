/*
 * Builds the crash metadata given to crash-sent callbacks from stored ANR and crash models. It
 * takes the name and message from the error object inside each model's error JSON, maps the
 * incident type to a label, and flags server tokens that carry the rate-limited prefix.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.AnrModel
import com.instabug.commons.models.Incident
import com.instabug.commons.utils.hasRateLimitedPrefix
import com.instabug.commons.utils.toUserAttributesMap
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.models.CrashModel
import org.json.JSONObject

internal class CrashMetadataMapper : CrashMetadataFactory {

    override fun createAnrMetadata(anr: AnrModel): CrashMetadata {
        // Uses error.exception as the message; when the JSON, the error object or that field is
        // missing or blank, the fixed five-second text is used. A malformed JSON string throws
        // here, since this method catches nothing.
        val message = anr.errorJson
            ?.let { JSONObject(it) }
            ?.getErrorObject()
            ?.let { getExceptionName(it) }
            ?.takeIf { it.isNotBlank() }
            ?: "Application Not Responding for at least 5000 ms."

        // Only an app status of exactly "foreground" gives ANR; a null state or any other status
        // gives BG_ANR.
        val type = anr.state?.appStatus.let {
            if (it == "foreground") Incident.Type.ANR else Incident.Type.BG_ANR
        }
        val serverToken = anr.temporaryServerToken
        return CrashMetadata(
            serverToken = serverToken,
            name = "ANRError",
            type = type.toTypeLabel(),
            message = message,
            userAttributes = anr.state?.toUserAttributesMap(),
            rateLimited = serverToken.hasRateLimitedPrefix()
        )
    }

    override fun createCrashMetadata(crash: CrashModel): CrashMetadata {
        // The id the backend gave the crash, or its rate-limited id; a crash with neither has no
        // token.
        val serverToken = crash.crashId
        val crashObject = crash.errorJson?.let { JSONObject(it) }
        // With no error JSON or error object, the message stays null but the name becomes an empty
        // string. A missing field inside an existing error object gives an empty string for both.
        val message = crashObject?.getErrorObject()?.let { getErrorMessage(it) }
        val name = crashObject?.getErrorObject()?.let { getErrorName(it) }.orEmpty()
        val type = crash.type.toTypeLabel()
        return CrashMetadata(
            serverToken = serverToken,
            name = name,
            type = type,
            message = message,
            userAttributes = crash.state?.toUserAttributesMap(),
            rateLimited = serverToken.hasRateLimitedPrefix()
        )
    }

    /**
     * Non-fatal and fatal crashes get readable labels; every other type, such as ANR and BG_ANR,
     * uses its enum name.
     */
    private fun Incident.Type.toTypeLabel() = when (this) {
        Incident.Type.NonFatalCrash -> "Non-Fatal"
        Incident.Type.FatalCrash -> "Crash"
        else -> this.name
    }

    /**
     * Null when error is missing or is not an object.
     */
    private fun JSONObject.getErrorObject() = optJSONObject("error")

    private fun getExceptionName(json: JSONObject) = json.optString("exception")

    private fun getErrorMessage(json: JSONObject) = json.optString("message")

    private fun getErrorName(json: JSONObject) = json.optString("name")
}
