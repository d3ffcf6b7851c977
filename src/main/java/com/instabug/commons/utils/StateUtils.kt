package com.instabug.commons.utils

import com.instabug.library.SpansCacheDirectory
import com.instabug.library.model.State
import org.json.JSONObject
import java.io.File

/** The id an incident gets in place of the backend's while crash reports are rate limited. */
const val RATE_LIMITED_ID_PREFIX = "rate-limited-"

/**
 * A null id gives false.
 */
fun String?.hasRateLimitedPrefix(): Boolean = this?.startsWith(RATE_LIMITED_ID_PREFIX) == true

/** The user attributes the state holds, as a JSON object of strings; null when it holds none. */
fun State.toUserAttributesMap(): Map<String, String>? =
    userAttributes?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith(json::optString) }

/** The state as stored with an incident or a session's snapshot. */
fun State.toJson(): String = JSONObject()
    .put("app_status", appStatus)
    .put("user_attributes", userAttributes)
    .put("session_id", sessionId)
    .toString()

/**
 * Missing or empty fields become null. toJson leaves null fields out, so they come back as null.
 * Input that isn't valid JSON throws.
 */
fun stateFromJson(json: String): State = JSONObject(json).let { stored ->
    State().apply {
        // optString gives an empty string for a missing key. ifEmpty turns that into null.
        appStatus = stored.optString("app_status").ifEmpty { null }
        userAttributes = stored.optString("user_attributes").ifEmpty { null }
        sessionId = stored.optString("session_id").ifEmpty { null }
    }
}

/**
 * Adds what the data hub keeps of the state's session (its logs and the like). The core of this
 * build keeps no data hub, so the state stays as it was taken.
 */
fun State?.modifyWithHubData() = Unit

/**
 * Keeps at most [limit] of the user's steps in the state. The state of this build's core holds no
 * steps, so there is nothing to drop.
 */
@Suppress("UNUSED_PARAMETER")
fun State?.dropReproStepsIfNeeded(limit: Int) = Unit

/** The repro screenshots of the state's session in [dir], the newest [limit] of them kept; null when it has none. */
fun State.getScreenshotsDir(dir: SpansCacheDirectory, limit: Int): File? =
    sessionId?.let(dir::getSpanDirectory)?.takeIf(File::isDirectory)?.also { screenshots ->
        screenshots.listFiles()?.sortedByDescending(File::lastModified)?.drop(limit)?.forEach(File::delete)
    }
