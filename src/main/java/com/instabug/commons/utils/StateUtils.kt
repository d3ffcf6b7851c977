package com.instabug.commons.utils

import com.instabug.library.model.State
import org.json.JSONObject

/** The id an incident gets in place of the backend's while crash reports are rate limited. */
const val RATE_LIMITED_ID_PREFIX = "rate-limited-"

fun String?.hasRateLimitedPrefix(): Boolean = this?.startsWith(RATE_LIMITED_ID_PREFIX) == true

/** The user attributes the state holds, as a JSON object of strings; null when it holds none. */
fun State.toUserAttributesMap(): Map<String, String>? =
    userAttributes?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith(json::optString) }
