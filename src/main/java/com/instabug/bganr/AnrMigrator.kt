package com.instabug.bganr

import android.app.ApplicationExitInfo
import android.content.Context
import com.instabug.anr.model.AnrModel
import java.io.File

/** Turns the ANRs of earlier sessions into incidents. */
internal interface AnrMigrator {
    fun migrateSessions(ctx: Context): MigrationResult
}

/**
 * The incidents migrated, the names of all the earlier sessions looked at, and the times of the
 * ANR exits found in them.
 */
internal data class MigrationResult(
    val anrModels: List<AnrModel>,
    val sessionIds: List<String>,
    val migratedIds: List<Long>,
)

/** What an earlier session's validation found: an ANR to migrate, or none. */
internal sealed class SessionValidation(val startTime: Long, val incidentTime: Long?) {
    class NoIncident(startTime: Long, incidentTime: Long?) : SessionValidation(startTime, incidentTime)

    class ValidatedSession(
        val file: File,
        startTime: Long,
        val isForeground: Boolean,
        incidentTime: Long?,
    ) : SessionValidation(startTime, incidentTime)
}

/** Orders sessions, each with its start time, newest first. */
internal class SessionComparator : Comparator<Pair<File, Long?>> {
    /**
     * The arguments are swapped, so sessions sort by start time descending. compareValues ranks
     * null lowest, so a session with no start time sorts last.
     */
    override fun compare(first: Pair<File, Long?>, second: Pair<File, Long?>) = compareValues(second.second, first.second)
}

/**
 * Matches an ANR exit whose trace the platform kept to the session's baseline trace file, which
 * then holds that trace.
 */
internal class IncidentFileMatcher(private val baselineFile: File) : (ApplicationExitInfo) -> Boolean {
    override fun invoke(exitInfo: ApplicationExitInfo): Boolean {
        // An exit whose trace was not kept matches nothing and leaves the baseline file untouched.
        val trace = exitInfo.traceInputStream ?: return false
        // Overwrites the baseline file. Both streams are closed even if the copy throws.
        trace.use { input -> baselineFile.outputStream().use(input::copyTo) }
        return true
    }
}
