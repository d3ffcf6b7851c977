package com.instabug.crash

import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.models.Incident
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.models.CrashModel
import com.instabug.library.Instabug
import com.instabug.library.model.State
import org.json.JSONObject
import java.util.concurrent.Future

/** The app's side of crash reporting. */
object CrashReporting {
    /** Reports a handled [throwable] as a non-fatal, unless an ignore rule of the backend drops it. */
    @JvmStatic
    fun report(throwable: Throwable) {
        val configurations = CrashLocator.getCrashConfigurations()
        // Non-fatals are reported only while both non-fatals and crashes are on.
        if (!configurations.isNonFatalsAndCrashEnabled()) return
        val error = errorOf(throwable)
        // The ignore rules are checked only while the backend marks them active.
        if (configurations.isIgnoreNonFatalsActive() &&
            CrashLocator.getNonFatalsValidator().isIgnored(JSONObject().put("error", error), error)
        ) return logVerbose("The non-fatal matches an ignore rule: it is not reported")
        send(Incident.Type.NonFatalCrash, error)
    }

    /** Calls [callback] with each crash report the SDK sends; null stops the calls. */
    @JvmStatic
    fun setOnCrashSentCallback(callback: OnCrashSentCallback?) {
        // The callback is kept in a shared locator, so the last one set replaces any earlier one.
        CommonsLocator.userCrashMetadataCallback = callback
    }

    /** Sends an incident of [type] with [error]; null while the SDK has no app. */
    internal fun send(type: Incident.Type, error: JSONObject): Future<*>? {
        // The state is taken on the caller's thread when send is called, not when the request goes
        // out.
        val state = State.Builder(Instabug.getApplicationContext()).buildEarlyState()
        val crash = CrashModel(type, JSONObject().put("error", error).toString(), state)
        // Null when no network manager could be made. Then nothing is sent.
        return CrashLocator.createNetworkManager()?.send(crash)
    }

    /** The throwable's name, message and stack trace ("original", with its "length"). */
    internal fun errorOf(throwable: Throwable): JSONObject {
        // "length" counts the characters of the whole stack trace string.
        val stackTrace = throwable.stackTraceToString()
        return JSONObject()
            .put("name", throwable.javaClass.name)
            .put("message", throwable.message)
            .put("original", stackTrace)
            .put("length", stackTrace.length)
    }
}
