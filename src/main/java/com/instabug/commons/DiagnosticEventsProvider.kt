package com.instabug.commons

import android.content.Context
import com.instabug.commons.diagnostics.DiagnosticsDefaults
import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty
import com.instabug.commons.utils.CommonsUtils

/** Reads the exits of the app's process that the platform recorded since the last read. */
internal class DiagnosticEventsProvider {
    private var lastExitTime: Long by createPreferenceProperty("last_read_exit_time" to 0L)

    class Exits(val reasons: List<ReasonProvider>)

    /** Of the newest exits that [config] reads, those of a reason it names, oldest first; none before Android 11. */
    fun fetch(context: Context, config: DiagnosticsDefaults.EventsConfig): Exits {
        if (!CommonsUtils.isSupported()) return Exits(emptyList())
        // The +1 skips the exit read last, because the extractor keeps times at or after the one
        // given. New exits beyond maxExits are never read, oldest first.
        val exits = ExitInfoExtractor().extract(context, lastExitTime + 1).infoList.takeLast(config.maxExits)
        // The mark moves to the newest exit taken, even one the reason filter then drops.
        exits.lastOrNull()?.let { lastExitTime = it.timestamp }
        return Exits(exits.filter { it.internalReason.reason in config.reasons })
    }
}
