package com.instabug.library.util.extenstions

import org.json.JSONArray
import org.json.JSONObject

/** The items of both arrays in one, or whichever of them is not null. */
operator fun JSONArray?.plus(other: JSONArray?): JSONArray? {
    // Null only when both are null. A lone array is returned as it is, without a copy.
    if (this == null || other == null) return this ?: other
    return JSONArray().also { all ->
        for (i in 0 until length()) all.put(get(i))
        for (i in 0 until other.length()) all.put(other.get(i))
    }
}

/** The object's values by key. */
fun JSONObject.toMap(): Map<String, *> = keys().asSequence().associateWith { get(it) }
