/*
 * Extension predicates each check one criterion of a CrashEventModel rule against a non-fatal
 * report. They read the message and name from the report's nested "error" object, falling back to
 * its top-level "e_message" and "e_name" fields. A criterion that is null or empty matches
 * anything, so a rule narrows only by the criteria it sets.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.models.CrashEventModel
import com.instabug.library.Instabug
import com.instabug.library.util.DeviceStateProvider
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

fun CrashEventModel.matchesExceptionName(jsonObject: JSONObject): Boolean {
    return try {
        val error = jsonObject.optJSONObject("error")
        val defaultName: String = if (error != null) {
            error.optString("name")
        } else ""

        // If the nested name is missing or empty, the top-level e_name is used instead.
        val exceptionNameString = defaultName.ifEmpty { jsonObject.optString("e_name") }
        val exceptionName = this.exceptionName?.takeIf { it.isNotEmpty() }
        // The comparison is exact and case-sensitive, and a null or empty rule name matches any
        // exception.
        exceptionName?.let { exceptionName == exceptionNameString } ?: true
    } catch (t: Throwable) {
        InstabugSDKLogger.e("IBG-CR", "something went wrong while extracting exception name: ${t.message}")
        false
    }
}

fun CrashEventModel.matchesAppVersion(): Boolean {
    val currentVersion = DeviceStateProvider.getAppVersion(Instabug.getApplicationContext())
    // With appVersions ["1.0", "2.0"] and a current version of "2.0", this is true; a null or
    // empty list accepts every version.
    return appVersions?.takeIf { it.isNotEmpty() }?.any { it == currentVersion } ?: true
}

fun CrashEventModel.matchesMessage(jsonObject: JSONObject): Boolean {
    return try {
        val error =
            jsonObject.optJSONObject("error")
        val defaultItem: String = if (error != null) {
            error.optString("message")
        } else {
            ""
        }
        val exceptionMessage =
            defaultItem.ifEmpty { jsonObject.optString("e_message") }

        val messageRule = this.message
        // A non-empty rule message is a regex searched within the report message, not compared for
        // equality.
        if (messageRule.isNullOrEmpty()) {
            return true
        }
        RegexMatcher.matches(messageRule, exceptionMessage)
    } catch (t: Throwable) {
        InstabugSDKLogger.e("IBG-CR", "something went wrong while extracting message: ${t.message}")
        false
    }
}

/** Whether the rule defines at least one non-blank criterion. */
fun CrashEventModel.hasCriteria(): Boolean =
        !original.isNullOrBlank() ||
        !exceptionName.isNullOrBlank() ||
        !message.isNullOrBlank() ||
        appVersions?.any { it.isNotBlank() } == true

fun CrashEventModel.matchesOriginal(errorJson: JSONObject?): Boolean {
    // length is read only when the key exists, so a missing key leaves stackTraceLength null and
    // sends the check to the contains branch.
    val stackTraceLength = errorJson?.takeIf { it.has("length") }?.optInt("length")
    val originalStackTrace =errorJson?.optString("original")
    val strippedStackTraceString = original
    if (strippedStackTraceString.isNullOrEmpty()){
        return true
    }
    // Short stack traces must match the rule exactly, longer ones only need to contain it
    return when {
        // The cut-off is strict: a length of 39 compares for equality, 40 uses the substring
        // check, and a null errorJson never matches here.
        stackTraceLength != null && stackTraceLength < 40 ->{
            strippedStackTraceString == originalStackTrace
        }
        else -> {
            originalStackTrace?.contains(strippedStackTraceString) == true
        }
    }
}
