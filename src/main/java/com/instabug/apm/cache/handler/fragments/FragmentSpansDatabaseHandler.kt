/*
 * Stores fragment spans in one table and their lifecycle events in another, keyed by the span's
 * row id. Every query goes through db, which opens the database per call and turns any exception
 * into a logged, reported non-fatal plus a default result. The per-session trims keep the newest
 * spans by id. trimAll also records how many rows it deleted for each session in memory, and
 * getDroppedSpansCount reads those counts back. Both are synchronized on the handler, so a read
 * never sees a half-rebuilt map.
 */
package com.instabug.apm.cache.handler.fragments

import android.content.ContentValues
import com.instabug.apm.cache.model.FragmentEventsCacheModel
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** Fragment spans in table apm_fragment_spans and their events in apm_fragment_spans_events. */
internal class FragmentSpansDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val configuration: ApmConfiguration,
    private val logger: InternalLogger,
) : FragmentSpansCacheHandler, FragmentSpansEventsCacheHandler {
    /**
     * Deleted-row counts from the latest trimAll, by session id. The map is rebuilt from empty on
     * each trimAll and lives only in memory. A session that trimAll did not touch, or a failed
     * pass, reads as 0.
     */
    private val trimmedBySession = mutableMapOf<String, Int>()

    /**
     * Runs block against a freshly opened database. Any throwable, including one from
     * openDatabase, is logged, reported and replaced by default, so callers cannot tell a failure
     * from a genuine -1, 0 or empty result.
     */
    private fun <T> db(default: T, block: (com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper) -> T): T =
        runCatching { block(databaseManager.openDatabase()) }.onFailure {
            logger.logError("APM fragment spans database error", it)
            IBGDiagnostics.reportNonFatal(it, "APM fragment spans database error")
        }.getOrDefault(default)

    /**
     * Returns the insert's result, or -1 when the write throws.
     */
    override fun addFragmentSpans(fragmentSpans: FragmentSpans): Long = db(-1L) {
        it.insert(SPANS, null, ContentValues().apply {
            put("fragment_name", fragmentSpans.name)
            put("session_id", fragmentSpans.sessionId)
        })
    }

    /**
     * Rows come ordered by id, which is insertion order. A null cursor or a failure gives an empty
     * list, and use closes the cursor when mapping ends.
     */
    override fun getSessionFragmentSpans(sessionId: String): List<FragmentSpansCacheModel> = db(emptyList()) { database ->
        database.query(SPANS, arrayOf("id", "fragment_name", "session_id"), "session_id = ?", arrayOf(sessionId), null, null, "id")
            ?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map { FragmentSpansCacheModel(it.getLong(0), it.getString(1), it.getLong(2)) }.toList()
            }.orEmpty()
    }

    @Synchronized
    override fun trimAll() {
        trimmedBySession.clear()
        // The limit is read once, before deleting, so every session in this pass is trimmed
        // against the same value.
        val limit = configuration.maxFragmentSpansPerSession.toString()
        // Each distinct non-null session gets the OVER_SESSION_LIMIT delete. For example, a
        // session whose 250 spans have ids 1 to 250, with a limit of 200, loses ids 1 to 50 and
        // records 50. An exception midway leaves the map holding only the sessions done so far.
        db(Unit) { database ->
            database.rawQuery("SELECT DISTINCT session_id FROM $SPANS WHERE session_id IS NOT NULL", null)
                ?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
                ?.forEach { sessionId ->
                    trimmedBySession[sessionId] = database.delete(SPANS, OVER_SESSION_LIMIT, arrayOf(sessionId, sessionId, limit))
                }
        }
    }

    /**
     * Returns 0 for a session that the latest trimAll did not record.
     */
    @Synchronized
    override fun getDroppedSpansCount(sessionId: String) = trimmedBySession[sessionId] ?: 0

    /**
     * Empties only the spans table. Event rows and the in-memory dropped counts stay as they are.
     */
    override fun clearAll() {
        db(0) { it.delete(SPANS, null, null) }
    }

    /**
     * Uses the same per-session delete as trimAll but with the caller's limit, and returns the
     * count instead of recording it in trimmedBySession.
     */
    override fun removeExcessSpans(sessionId: String, limit: Int): Int =
        db(0) { it.delete(SPANS, OVER_SESSION_LIMIT, arrayOf(sessionId, sessionId, limit.toString())) }

    override fun limitSpans(limit: Int) {
        // Keeps the newest limit spans across all sessions by id. With 1200 rows and a limit of
        // 1000, the 200 lowest ids are deleted.
        db(0) { it.delete(SPANS, "id NOT IN (SELECT id FROM $SPANS ORDER BY id DESC LIMIT ?)", arrayOf(limit.toString())) }
    }

    /**
     * Events are inserted one at a time under the same fragment id. If one insert throws, the
     * earlier ones stay written and the rest are skipped.
     */
    override fun addEvents(events: List<FragmentSpansEvent>, fragmentId: Long) {
        db(Unit) { database ->
            events.forEach { event ->
                database.insert(EVENTS, null, ContentValues().apply {
                    put("event_name", event.name)
                    put("start_time", event.startTime)
                    put("duration", event.duration)
                    put("fragment_id", fragmentId)
                })
            }
        }
    }

    /**
     * Rows come ordered by event row id. A failure gives an empty list.
     */
    override fun getEvents(fragmentId: Long): Collection<FragmentEventsCacheModel> = db(emptyList()) { database ->
        database.query(EVENTS, arrayOf("event_name", "start_time", "duration"), "fragment_id = ?", arrayOf(fragmentId.toString()), null, null, "id")
            ?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }
                    .map { FragmentEventsCacheModel(it.getString(0), it.getLong(1), it.getLong(2)) }.toList()
            }.orEmpty()
    }

    private companion object {
        const val SPANS = "apm_fragment_spans"
        const val EVENTS = "apm_fragment_spans_events"
        /**
         * Bound in this order: session id, session id, limit. The outer clause restricts the
         * delete to the session, and the subquery picks the ids the session keeps, highest first.
         */
        const val OVER_SESSION_LIMIT =
            "session_id = ? AND id NOT IN (SELECT id FROM $SPANS WHERE session_id = ? ORDER BY id DESC LIMIT ?)"
    }
}
