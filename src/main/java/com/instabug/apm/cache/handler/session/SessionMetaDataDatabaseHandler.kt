/*
 * Keeps per-session counters as columns of one row per session id. Reads return 0 when there is no
 * row or the query fails. Writes read the current value, pass it to a lambda (which either
 * overwrites it or adds to it), then update the row or insert one if it is missing. Reset methods
 * zero chosen columns in every row at once. Every failure is logged and reported as non-fatal
 * rather than thrown.
 */
package com.instabug.apm.cache.handler.session

import android.content.ContentValues
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** The session counts in table apm_session_meta_data, one row per session. */
internal class SessionMetaDataDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
) : SessionMetaDataCacheHandler {
    /**
     * Flow counts are overwritten with count. The increment methods below add to the stored value
     * instead: a stored fragment total of 3 incremented by 2 becomes 5.
     */
    override fun saveFlowCount(sessionId: String, count: Int) = write(sessionId, FLOWS_TOTAL) { count }
    override fun getFlowCount(sessionId: String) = read(sessionId, FLOWS_TOTAL)
    override fun setDroppedFlowCount(sessionId: String, count: Int) = write(sessionId, FLOWS_DROPPED) { count }
    override fun incrementFragmentSpansTotalCount(sessionId: String, count: Int) =
        write(sessionId, FRAGMENTS_TOTAL) { it + count }
    override fun incrementDroppedSpans(sessionId: String, count: Int) = write(sessionId, FRAGMENTS_DROPPED) { it + count }

    override fun resetFragmentSpansCounts() = reset(FRAGMENTS_TOTAL, FRAGMENTS_DROPPED)
    override fun resetDroppedUiTracesCount() = reset(UI_TRACES_DROPPED)
    override fun resetWebViewTracesCounts() = reset(WEB_VIEWS_TOTAL, WEB_VIEWS_DROPPED)

    /** Zeroes [columns] in every session's row, leaving the other areas' counts. */
    private fun reset(vararg columns: String) {
        // The update has no where clause, so it zeroes these columns in every session row and
        // leaves the other counters untouched.
        val values = ContentValues().apply { columns.forEach { put(it, 0) } }
        runCatching { databaseManager.openDatabase().update(TABLE, values, null, null) }.onFailure(::report)
    }

    /**
     * Returns the first matching row's value. No row, a null cursor or an exception all give 0.
     */
    private fun read(sessionId: String, column: String): Int = runCatching {
        databaseManager.openDatabase().query(TABLE, arrayOf(column), "session_id = ?", arrayOf(sessionId), null, null, null)
            ?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0
    }.onFailure(::report).getOrDefault(0)

    /**
     * Synchronized, so two writes on this handler cannot both read the same old value and lose an
     * increment.
     */
    @Synchronized
    private fun write(sessionId: String, column: String, value: (Int) -> Int) {
        runCatching {
            val database = databaseManager.openDatabase()
            // read swallows its own failures, so a failed read here feeds 0 into the lambda, and
            // an increment then starts counting from 0.
            val values = ContentValues().apply { put(column, value(read(sessionId, column))) }
            // Zero rows updated means the session has no row yet. The same values then gain
            // session_id and are inserted, so the first write creates the row.
            if (database.update(TABLE, values, "session_id = ?", arrayOf(sessionId)) == 0) {
                database.insert(TABLE, null, values.apply { put("session_id", sessionId) })
            }
        }.onFailure(::report)
    }

    /**
     * Shared failure path for reset, read, write and hasSession.
     */
    private fun report(throwable: Throwable) {
        logger.logError("APM session meta data database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "APM session meta data database error")
    }

    /**
     * True only when the number of rows for the session equals count exactly. hasSession(id, 1)
     * needs exactly one row, hasSession(id, 0) needs none, and a failure gives false.
     */
    override fun hasSession(sessionId: String, count: Int) = runCatching {
        databaseManager.openDatabase().rawQuery("SELECT COUNT(*) FROM $TABLE WHERE session_id = ?", arrayOf(sessionId))
            ?.use { it.moveToFirst() && it.getInt(0) == count } ?: false
    }.onFailure(::report).getOrDefault(false)

    /**
     * Adds to the stored value, so repeated calls accumulate.
     */
    override fun addToDroppedUiTracesCount(sessionId: String, count: Int) = write(sessionId, UI_TRACES_DROPPED) { it + count }
    override fun getDroppedUiTracesCount(sessionId: String) = read(sessionId, UI_TRACES_DROPPED)

    /**
     * Column names of the session table. The compose and web view columns are file-private
     * constants below the class.
     */
    private companion object {
        const val TABLE = "apm_session_meta_data"
        const val FLOWS_TOTAL = "app_flows_total_count"
        const val FLOWS_DROPPED = "app_flows_dropped_count"
        const val FRAGMENTS_TOTAL = "fragment_spans_total_count"
        const val FRAGMENTS_DROPPED = "fragment_spans_dropped_count"
        const val UI_TRACES_DROPPED = "ui_traces_dropped_count"
    }

    /**
     * The compose span and web view trace counters use the same read, write and reset paths as the
     * counters above.
     */
    override fun addToComposeSpansTotalCount(sessionId: String, count: Int) = write(sessionId, COMPOSE_TOTAL) { it + count }
    override fun addToComposeSpansDroppedCount(sessionId: String, count: Int) = write(sessionId, COMPOSE_DROPPED) { it + count }
    override fun getComposeSpansTotalCount(sessionId: String) = read(sessionId, COMPOSE_TOTAL)
    override fun getComposeSpansDroppedCount(sessionId: String) = read(sessionId, COMPOSE_DROPPED)
    override fun resetComposeSpansCounts() = reset(COMPOSE_TOTAL, COMPOSE_DROPPED)
    override fun incrementWebViewTracesCount(sessionId: String, count: Int) = write(sessionId, WEB_VIEWS_TOTAL) { it + count }
    override fun addDroppedWebViewTraces(sessionId: String, count: Int) = write(sessionId, WEB_VIEWS_DROPPED) { it + count }
    override fun getWebViewTracesTotalCount(sessionId: String) = read(sessionId, WEB_VIEWS_TOTAL)
    override fun getWebViewTracesDroppedCount(sessionId: String) = read(sessionId, WEB_VIEWS_DROPPED)
}

/**
 * File-private column names for the compose span and web view trace counters.
 */
private const val COMPOSE_TOTAL = "compose_spans_total_count"
private const val COMPOSE_DROPPED = "compose_spans_dropped_count"
private const val WEB_VIEWS_TOTAL = "web_view_traces_total_count"
private const val WEB_VIEWS_DROPPED = "web_view_traces_dropped_count"
