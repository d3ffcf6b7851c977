/*
 * Stores one row per APM session in apm_session_table and keeps the latest session in memory.
 * startSession inserts a row for a core session, uses the new row id as the APM session id,
 * replaces the in-memory session and tells SessionObserverRegistry about both the new session and
 * the one before it. Lookups read single rows through query. Each database error is logged and
 * reported, and then becomes a null result or a start that is skipped.
 */
package com.instabug.apm.handler.session

import android.content.ContentValues
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.model.common.Session

/** The APM sessions in table apm_session_table; a new one starts with each core session. */
internal class SessionHandlerImpl(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
) : SessionHandler {
    /**
     * Written by startSession and read by the getters on other threads; null until the first
     * successful start.
     */
    @Volatile
    private var currentSession: SessionCacheModel? = null

    override fun getCurrentSession() = currentSession

    override fun getCurrentSessionId() = currentSession?.id

    /**
     * Takes the row with the highest session_id below the given one; null when there is none or
     * the query failed.
     */
    override fun getPreviousSessionId(sessionId: String): String? = query(
        "SELECT session_id, core_session_id FROM apm_session_table WHERE session_id < ? ORDER BY session_id DESC LIMIT 1",
        sessionId
    )?.id

    /** The stored APM session of the given id. */
    fun getSession(sessionId: String): SessionCacheModel? =
        query("SELECT session_id, core_session_id FROM apm_session_table WHERE session_id = ?", sessionId)

    /** Starts the APM session of [coreSession] and tells the listeners, with the one before it. */
    fun startSession(coreSession: Session) {
        // The inserted row id becomes the session id; a thrown error is reported and mapped to -1,
        // the same value treated as a failed insert.
        val id = runCatching {
            databaseManager.openDatabase().insert("apm_session_table", null, ContentValues().apply {
                put("core_session_id", coreSession.id)
                put("core_session_version", "V3")
            })
        }.onFailure(::report).getOrDefault(-1L)
        // On failure the current session stays as it was and no listener is told.
        if (id == -1L) return
        val previous = currentSession
        val session = SessionCacheModel(id.toString(), coreSession.id)
        // Set before the listeners are told, so a listener that calls getCurrentSession gets the
        // new session.
        currentSession = session
        SessionObserverRegistry.notifyNewSession(session, previous)
    }

    private fun query(sql: String, sessionId: String): SessionCacheModel? = runCatching {
        // use closes the cursor. Only the first row is read: column 0 is session_id and column 1
        // is core_session_id, as in both SELECTs here.
        databaseManager.openDatabase().rawQuery(sql, arrayOf(sessionId))?.use {
            if (it.moveToFirst()) SessionCacheModel(it.getString(0), it.getString(1)) else null
        }
    }.onFailure(::report).getOrNull()

    /**
     * Sends each error both to the APM log and to the non-fatal reports.
     */
    private fun report(throwable: Throwable) {
        logger.logError("APM session database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "APM session database error")
    }
}
