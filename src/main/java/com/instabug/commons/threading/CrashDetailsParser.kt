package com.instabug.commons.threading

import com.instabug.crash.CrashReporting
import org.json.JSONArray
import org.json.JSONObject

/** The details of [throwable], uncaught on [thread]: the error, and each of the app's threads then. */
internal class CrashDetailsParser(private val thread: Thread, private val throwable: Throwable) {
    /**
     * The same error shape that CrashReporting sends.
     */
    fun crashDetails(): JSONObject = CrashReporting.errorOf(throwable)

    /**
     * Every live thread appears once, as they stood when getAllStackTraces ran. Only the given
     * thread is marked crashing. Its frames are joined one per line.
     */
    fun threadsDetails(): JSONArray = JSONArray().apply {
        Thread.getAllStackTraces().forEach { (each, frames) ->
            put(
                JSONObject()
                    .put("name", each.name)
                    .put("state", each.state.name)
                    .put("crashing", each == thread)
                    .put("stack_trace", frames.joinToString("\n"))
            )
        }
    }
}
