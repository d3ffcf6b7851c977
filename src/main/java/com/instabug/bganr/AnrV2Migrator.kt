/*
 * Turns Background ANR traces left in older session directories into stored ANR incidents. Each
 * session gets a start time parsed from its start-time file. Sessions without one are marked
 * migrated and dropped, and the rest are sorted and validated one at a time against recorded exit
 * info. A baseline trace moves from trace-bl.txt to trace-vld.txt when an ANR exit matches it. It
 * then moves to trace-mig.txt once it becomes an incident or is rejected, so a renamed baseline is
 * never validated again.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.cache.AnrCache
import com.instabug.anr.model.AnrModel
import com.instabug.bganr.SessionValidation.NoIncident
import com.instabug.bganr.SessionValidation.ValidatedSession
import com.instabug.commons.ExitInfoExtractorApi
import com.instabug.commons.ReasonProvider
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.isAnr
import com.instabug.commons.isBackground
import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.matchesIncident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.snapshot.rename
import com.instabug.commons.utils.dropReproStepsIfNeeded
import com.instabug.commons.utils.getScreenshotsDir
import com.instabug.commons.utils.modifyWithHubData
import com.instabug.library.SpansCacheDirectory
import java.io.File

/**
 * Migrates Background ANR incidents of old sessions, validating each session's baseline
 * trace file against the exit info extracted for that session.
 */
internal class AnrV2Migrator(
    private val crashesCacheDir: SessionCacheDirectory,
    private val exitInfoExtractor: ExitInfoExtractorApi,
    private val reproScreenshotsDir: SpansCacheDirectory,
    private val configurationsProvider: BgAnrSettingsSource,
) : AnrMigrator {

    /**
     * Returns the migrated incidents, every old session's name and the incident timestamps found.
     * If the chain throws, the error is reported and only the session names are kept.
     */
    override fun migrateSessions(ctx: Context): MigrationResult {
        val allSessions = crashesCacheDir.oldSessionsDirectories
        return runCatching {
            // This is the upper bound for picking exit info. It starts unbounded and, after each
            // session, becomes that session's start time, so a session only considers exits
            // earlier than the start of the session processed just before it. For sessions coming
            // out with start times 300 then 100, the first sees exits before Long.MAX_VALUE and
            // the second only exits before 300.
            var maximumSessionStartTime: Long = Long.MAX_VALUE
            val incidentsTime = mutableListOf<Long>()
            // The sequence is lazy and, after sorting, runs element by element. So a session's
            // validation sees the bound written by the previous session's onEach, and its incident
            // is created before the next session is validated.
            val migratedIncidents = allSessions.asSequence()
                .map(::extractSessionStartTime)
                .onEach(::markTimelessSession)
                .filterNot { it.second == null }
                .sortedWith(SessionComparator())
                .onEach { logVerbose("ANRs-V2 -> Processing session ${it.first.name}") }
                .map { validateSession(ctx, it, maximumSessionStartTime) }
                .onEach { maximumSessionStartTime = it.startTime }
                .onEach { session -> session.incidentTime?.let { incidentsTime.add(it) } }
                .filterIsInstance<ValidatedSession>()
                .mapNotNull { createAnrIncident(ctx, it) }
                .toList()
            MigrationResult(
                migratedIncidents,
                allSessions.map(File::getName),
                incidentsTime
            )
        }.getOrReportError(
            MigrationResult(
                emptyList(),
                allSessions.map(File::getName),
                emptyList()
            ),
            "Failed to migrate Background ANRs",
            false
        )
    }

    /**
     * Parses the start time from the start-time file's name: a file named "1700-sst" gives 1700. A
     * missing file, a non-numeric name or an error gives null.
     */
    private fun extractSessionStartTime(session: File): Pair<File, Long?> = runCatching {
        val sstFile = CrashesCacheDir.startTimeFile(session)
        val sst = sstFile?.name
            ?.removeSuffix("-sst")
            ?.toLongOrNull()
        session to sst
    }.getOrReportError(session to null, "ANRs-V2 -> Couldn't extract session start time")

    /**
     * Sessions without a start time cannot be matched to exit info. Their baseline trace is
     * renamed to trace-mig.txt so the baseline search no longer finds it, and they are then
     * filtered out.
     */
    private fun markTimelessSession(pair: Pair<File, Long?>) {
        val session = pair.first
        val sst = pair.second
        if (sst != null) return
        runCatching {
            BgAnrCacheDirectory.findBaselineTraceFile(session)?.rename("trace-mig.txt")
            logVerbose("ANRs-V2 -> Session ${session.name} marked as migrated (no start time available)")
        }.runOrReportError("ANRs-V2 -> Couldn't mark timeless session as migrated")
    }

    /**
     * Chooses the last exit info older than the bound. Only when it is an ANR whose data matches
     * the baseline trace is the file renamed to trace-vld.txt and a ValidatedSession returned.
     * Otherwise the file becomes trace-mig.txt and NoIncident is returned.
     */
    private fun validateSession(
        ctx: Context,
        session: Pair<File, Long?>,
        maxSessionStartTime: Long,
    ): SessionValidation {
        val (sessionDir, sessionStartTime) = session
        val baselineFile = runCatching { BgAnrCacheDirectory.findBaselineTraceFile(sessionDir) }
            .getOrReportError(null, "ANRs-V2 -> Error while searching for baseline file")
        if (baselineFile != null) {
            // Declared outside runCatching so the fallback NoIncident still carries the timestamp
            // when a later step, such as the rename, throws.
            var foundTime: Long? = null
            return runCatching {
                val infoSource = exitInfoExtractor.extract(ctx, requireNotNull(sessionStartTime))
                val exitReasons = infoSource.infoList
                logVerbose("ANRs-V2 -> Reasonable Info for session ${sessionDir.name} $exitReasons")

                val prominentInfo = exitReasons.lastOrNull { it.timestamp < maxSessionStartTime }
                logVerbose("ANRs-V2 -> Prominent info for session ${sessionDir.name} $prominentInfo")

                val currentIncident = prominentInfo?.takeIf {
                    it.isAnr() && hasMatchingIncident(
                        baselineFile,
                        it
                    )
                }
                foundTime = currentIncident?.timestamp

                if (currentIncident != null) {
                    logVerbose("ANRs-V2 -> An incident detected for session ${sessionDir.name}")
                    baselineFile.rename("trace-vld.txt")
                    buildValidatedIncident(session, currentIncident, foundTime)
                } else {
                    logVerbose("ANRs-V2 -> No incidents detected for session ${sessionDir.name}")
                    baselineFile.rename("trace-mig.txt")
                    NoIncident(sessionStartTime, foundTime)
                }
            }.runOrReportError("ANRs-V2 -> Couldn't validate session")
                .onFailure {
                    // On failure the baseline is retired as trace-mig.txt, so the session is not
                    // retried.
                    baselineFile.rename("trace-mig.txt")
                }.getOrDefault(NoIncident(requireNotNull(sessionStartTime), foundTime))
        }

        // Without a baseline trace there is nothing to validate, so no incident time is reported.
        return NoIncident(requireNotNull(sessionStartTime), null)
    }

    private fun buildValidatedIncident(
        session: Pair<File, Long?>,
        exitInfo: ReasonProvider,
        foundTime: Long?
    ) = ValidatedSession(
        session.first,
        requireNotNull(session.second),
        !exitInfo.isBackground(),
        foundTime
    )

    private fun hasMatchingIncident(baselineFile: File, exitInfo: ReasonProvider): Boolean {
        return exitInfo.matchesIncident(IncidentFileMatcher(baselineFile))
    }

    /**
     * Needs the trace-vld.txt file written during validation. Without it, or when the matching
     * foreground or background setting is off, this returns null and leaves the files untouched.
     */
    private fun createAnrIncident(
        context: Context,
        validatedSession: ValidatedSession
    ): AnrModel? {
        val sessionDir = validatedSession.file
        val isForeground = validatedSession.isForeground
        val validatedFile = runCatching { BgAnrCacheDirectory.findValidatedTraceFile(sessionDir) }
            .getOrReportError(null, "ANRs-V2 -> Error while searching for validated trace file")
            ?: return null

        // Background incidents need the full background ANR settings. Foreground ones only need
        // the flag for ANRs read from the recorded exits.
        return if (isMigrationEnabled(isForeground) || isBgMigrationEnabled(isForeground)) {
            runCatching {
                val stateSnapshot = StateSnapshotCaptor.getStateSnapshot(sessionDir)
                stateSnapshot.modifyWithHubData()
                stateSnapshot.dropReproStepsIfNeeded(16)
                val screenshotsDir =
                    stateSnapshot?.getScreenshotsDir(reproScreenshotsDir, 16)

                validatedFile.inputStream().use { trace ->
                    AnrModel.Builder().build(
                        context,
                        trace,
                        stateSnapshot,
                        IncidentMetadata.Factory.create(),
                        sessionDir.name,
                        screenshotsDir,
                        isForeground
                    )
                }?.also {
                    // Only a successfully built model marks the trace as migrated, is tagged v2
                    // and is stored in AnrCache; a null model leaves the file as trace-vld.txt.
                    validatedFile.rename("trace-mig.txt")
                    it.setVersion("v2")
                    AnrCache.insert(it)
                    logVerbose("ANRs-V2 -> Session ${sessionDir.name} migrated")
                }
            }.onFailure {
                // A thrown error also retires the trace as trace-mig.txt and yields null.
                validatedFile.rename("trace-mig.txt")
            }.getOrReportError(null, "ANRs-V2 -> Error while creating Anr incident.")
        } else {
            null
        }
    }

    /**
     * Foreground incidents depend only on isAnrEnabled, and background ones only on isEnabled.
     */
    private fun isMigrationEnabled(isOnForeground: Boolean) =
        isOnForeground && configurationsProvider.isAnrEnabled

    private fun isBgMigrationEnabled(isOnForeground: Boolean): Boolean {
        return !isOnForeground && configurationsProvider.isEnabled
    }
}
