/*
 * Turns a configuration JSON string into the ignored non-fatal events listed under
 * crashes.ignored_non_fatals, filling each CrashEventModel through fromJson from that entry's own
 * object text. It returns an empty list when that path is missing. It logs and returns null when
 * anything throws, including invalid JSON.
 */
package com.instabug.crash.configurations.utilities

import com.instabug.crash.models.CrashEventModel
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

/**
 * Parses the ignored non-fatals of the crashes configuration to a [CrashEventModel] list,
 * or returns null if parsing fails
 */
@Suppress("TooGenericExceptionCaught")
fun parseIgnoreNonFatals(configuration: String): List<CrashEventModel>? = try {
    var ignoreNonFatalList: MutableList<CrashEventModel>? = null
    val data = JSONObject(configuration)
    val crashesResponse =
        data.optJSONObject("crashes")?.optJSONArray("ignored_non_fatals")
    ignoreNonFatalList = mutableListOf()
    if (crashesResponse != null) {
        for (i in 0 until crashesResponse.length()) {
            // Entries that are not JSON objects are skipped, so an array like [{...}, 5] yields
            // one model.
            crashesResponse.optJSONObject(i)?.let {
                val ignoredNonFatal = CrashEventModel()
                // A throw from fromJson on any single entry aborts the whole parse and yields
                // null, not a partial list.
                it.toString().let { data ->
                    ignoredNonFatal.fromJson(data)
                    ignoreNonFatalList?.add(ignoredNonFatal)
                }
            }
        }
    }
    ignoreNonFatalList
} catch (e: Exception) {
    InstabugSDKLogger.e(
        "IBG-CR",
        "something went wrong while parsing ignore non fatals response" + e.message
    )
    null
}
