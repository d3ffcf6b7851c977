/*
 * Converts an APM network log to and from the snapshot that a network log listener sees. Headers
 * are JSON text on the log but maps on the snapshot. applySnapshot serializes the maps into JSON
 * text. toSnapshot parses the text back through parseHeaders, which logs the failure and gives
 * null when the text is not a JSON object.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.logger.APMLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.util.extenstions.toMap
import org.json.JSONObject

/**
 * The snapshot's URL, headers, bodies and response code are copied back into the log. The log is
 * marked modified either way.
 */
internal fun APMNetworkLog.applySnapshot(
    snapshot: NetworkLogSnapshot
): APMNetworkLog {
    apply {
        url = snapshot.url
        // A null header map leaves the header string null rather than an empty JSON object.
        requestHeaders = snapshot.requestHeaders?.let { JSONObject(it).toString() }
        requestBody = snapshot.requestBody
        responseHeaders = snapshot.responseHeaders?.let { JSONObject(it).toString() }
        responseBody = snapshot.responseBody
        responseCode = snapshot.responseCode
        isModified = true
    }
    return this
}

internal fun APMNetworkLog.toSnapshot(): NetworkLogSnapshot {
    return NetworkLogSnapshot(
        url,
        requestHeaders?.parseHeaders("Error while getting request headers"),
        requestBody,
        responseHeaders?.parseHeaders("Error while getting response headers"),
        responseBody,
        responseCode
    )
}

private fun String.parseHeaders(message: String): Map<String, *>? = runCatching {
    JSONObject(this).toMap()
}.getOrElse {
    APMLogger.i("$message: ${it.message}")
    null
}
