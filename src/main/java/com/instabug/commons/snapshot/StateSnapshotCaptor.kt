package com.instabug.commons.snapshot

import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.utils.stateFromJson
import com.instabug.commons.utils.toJson
import com.instabug.library.Instabug
import com.instabug.library.model.State
import java.io.File
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps the app's state in the running session's directory, taken when started and then every
 * few seconds, so that the incidents found after the session ended get the state it was in.
 */
class StateSnapshotCaptor(private val sessions: SessionCacheDirectory) : Captor {
    override val id = ID
    /**
     * Null while not capturing.
     */
    private var capturing: ScheduledFuture<*>? = null

    @Synchronized
    override fun start() {
        // Initial delay 0: the first snapshot is taken at once. Each later one starts 5 seconds
        // after the previous one ends.
        capturing = CommonsLocator.getCoreScheduler()
            .scheduleWithFixedDelay(::capture, 0, PERIOD_SECONDS, TimeUnit.SECONDS)
    }

    @Synchronized
    override fun stop() {
        // With false, a capture already running finishes. Only later runs are cancelled.
        capturing?.cancel(false)
        capturing = null
    }

    private fun capture() = runCatching {
        // With no current session, nothing is written.
        val directory = sessions.currentSessionDirectory ?: return@runCatching
        // The session id is set to the directory's name, so the snapshot matches the directory it
        // is kept in.
        val state = State.Builder(Instabug.getApplicationContext()).buildEarlyState().apply { sessionId = directory.name }
        // The file is overwritten, so only the latest snapshot is kept.
        File(directory, SNAPSHOT_FILE).writeText(state.toJson())
    }.runOrReportError("Couldn't capture the state snapshot")

    /**
     * Made for CaptorsRegistry.start, which calls it on every request.
     */
    class Factory : () -> Captor {
        override fun invoke(): Captor = StateSnapshotCaptor(CommonsLocator.getCrashesCacheDir())
    }

    companion object {
        /**
         * The registry key, and what CaptorsRegistry.stop takes.
         */
        const val ID = 1
        private const val PERIOD_SECONDS = 5L
        private const val SNAPSHOT_FILE = "state-snapshot.json"

        /** The last state taken in the session of [sessionDir], if any. */
        @JvmStatic
        fun getStateSnapshot(sessionDir: File): State? =
            File(sessionDir, SNAPSHOT_FILE).takeIf(File::exists)?.let { stateFromJson(it.readText()) }
    }
}
