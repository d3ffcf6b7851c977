package com.instabug.commons.diagnostics

import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi
import org.json.JSONObject

/** An exit of the app's process: the platform's reason and importance codes, its time and text. */
data class DiagnosticEvent(
    val reason: Int,
    val importance: Int,
    val timestamp: Long,
    val description: String?
) {
    /**
     * A null description leaves the "description" key out, because JSONObject.put with a null
     * value removes the key.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("reason", reason)
        .put("importance", importance)
        .put("timestamp", timestamp)
        .put("description", description)
}

/**
 * ApplicationExitInfo exists only from Android 11 (API 30), so callers must check the version
 * before converting.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal fun ApplicationExitInfo.toDiagnosticEvent() =
    DiagnosticEvent(reason, importance, timestamp, description)
