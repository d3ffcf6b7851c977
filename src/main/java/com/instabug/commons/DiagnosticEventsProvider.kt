package com.instabug.commons

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.instabug.commons.diagnostics.DiagnosticsDefaults
import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty

/** Reads the exits of the app's process that the platform recorded since the last read. */
internal class DiagnosticEventsProvider {
    private var lastExitTime: Long by createPreferenceProperty("last_read_exit_time" to 0L)

    class Exits(val reasons: List<ReasonProvider>)

    /** The exits of a reason that [config] names, newest first; none before Android 11. */
    fun fetch(context: Context, config: DiagnosticsDefaults.EventsConfig): Exits {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Exits(emptyList())
        val exits = context.getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(null, 0, config.maxExits).orEmpty()
        val since = lastExitTime
        lastExitTime = exits.maxOfOrNull { it.timestamp }?.coerceAtLeast(since) ?: since
        return Exits(exits.filter { it.timestamp > since && it.reason in config.reasons }.map(::ReasonProvider))
    }
}
