/*
 * Decides whether a non-fatal report should be ignored. The exported filter delegates to a check
 * that returns false while ignoring is inactive in the crash configurations. Otherwise it returns
 * true if any configured rule with criteria matches on message, exception name, app version and
 * original stack trace together.
 */
package com.instabug.crash.nonFatals.ignorenonfatalsvalidation

import com.instabug.crash.di.CrashLocator
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

val filter: IgnoreNonFatalsValidator =
    IgnoreNonFatalsValidator { jsonObject, errorJson ->
        filteringMatchingIgnoredNonFatals(jsonObject, errorJson)
    }

private fun filteringMatchingIgnoredNonFatals(
    jsonObject: JSONObject,
    errorJson: JSONObject?
): Boolean {
    if (!CrashLocator.getCrashConfigurations().isIgnoreNonFatalsActive())
    {
        InstabugSDKLogger.w("IBG-CR", "Rules are empty,invalid non fatal filtering rules")
        return false
    }
    // Rules without criteria are dropped, so an empty rule cannot match every report, and a null
    // rule list yields false.
    return CrashLocator.getCrashConfigurations().ignoreNonFatalList?.filter { rule ->
        rule.hasCriteria()
    }?.any { crashEventModel ->
        crashEventModel.matchesMessage(jsonObject) &&
                crashEventModel.matchesExceptionName(jsonObject) &&
                crashEventModel.matchesAppVersion() &&
                crashEventModel.matchesOriginal(errorJson)
    } ?: false
}
