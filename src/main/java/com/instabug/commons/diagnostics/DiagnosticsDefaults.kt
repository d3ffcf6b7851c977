package com.instabug.commons.diagnostics

import android.app.ApplicationExitInfo

/**
 * Each call builds a new config, so callers never share or change one instance.
 */
internal object DiagnosticsDefaults {
    /** Which recorded exits are diagnostic events, by reason, and how many exits are read at most. */
    class EventsConfig(val reasons: Set<Int>, val maxExits: Int)

    /**
     * Only exits with these six reasons count as diagnostic events. At most 20 recorded exits are
     * read.
     */
    fun getEventsConfig() = EventsConfig(
        setOf(
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
        ),
        20
    )
}
