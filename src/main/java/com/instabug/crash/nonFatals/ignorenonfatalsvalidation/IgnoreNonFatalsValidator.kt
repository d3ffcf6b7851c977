package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import org.json.JSONObject

/** Says whether a non-fatal is dropped: [jsonObject] holds its error, [errorJson] its stack trace. */
fun interface IgnoreNonFatalsValidator {
    /**
     * True means the non-fatal is dropped and not sent.
     */
    fun isIgnored(jsonObject: JSONObject, errorJson: JSONObject?): Boolean
}
