/*
 * Stores web view trace rows in the apm_web_view_trace table keyed by UI trace id, finds a trace's
 * session in apm_ui_traces, and trims old rows per session and overall. Each operation opens the
 * database through the manager and runs inside runCatching. Failures are logged and reported, then
 * turned into a fallback: -1 for insert, null for lookups and 0 for deletes. Turning models into
 * ContentValues and cursors into models is left to the injected mapper and parser.
 */
package com.instabug.apm.webview.webview_trace.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceContentValuesMapper
import com.instabug.apm.webview.webview_trace.model.WebViewTraceCursorParser
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

internal class WebViewTracesDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val modelContentValuesMapper: Mapper<Pair<WebViewCacheModel, Long>, ContentValues> =
        WebViewTraceContentValuesMapper(),
    private val cursorParser: Parser<Cursor?, List<WebViewCacheModel>> = WebViewTraceCursorParser()
) : WebViewsCacheHandler {


    override fun insert(webViewModel: WebViewCacheModel, uiTraceId: Long): Long {
        return openDatabase().runCatching {
            val values = modelContentValuesMapper.map(webViewModel to uiTraceId)
            // Returns the new row id. The -1 fallback matches the value WebViewTraceSaver treats
            // as a failed insert.
            insert("apm_web_view_trace", null, values)
        }.onFailure {
            logDatabaseError(it)
        }.getOrDefault(-1L)
    }

    override fun findSessionId(uiTraceId: Long): String? {
        return openDatabase().runCatching {
            val selection = "id = ?"
            val selectionArgs = arrayOf(uiTraceId.toString())
            val columns = arrayOf("session_id")
            // A null cursor skips readSessionId, so the result is null.
            query(
                "apm_ui_traces",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                null
            )?.let { readSessionId(it) }
        }.onFailure {
            logDatabaseError(it)
        }.getOrNull()
    }

    override fun getTracesByUiTraceId(uiTraceId: Long): List<WebViewCacheModel>? {
        return openDatabase().runCatching {
            val selection = "ui_trace_id = ?"
            val selectionArgs = arrayOf(uiTraceId.toString())
            val cursor = query(
                "apm_web_view_trace",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
            )
            try {
                // The parser receives the cursor even when it is null. The finally block closes
                // the cursor even if parsing throws.
                cursorParser.parse(cursor)
            } finally {
                cursor?.close()
            }
        }.onFailure {
            logDatabaseError(it)
        }.getOrNull()
    }


    /**
     * Matches the rows of every UI trace in one session except the newest ones by id in that
     * session. The three placeholders are bound in order as the session, the session again and the
     * limit. For example, with 12 rows and a limit of 10, the 2 lowest ids are matched.
     */
    private fun buildExcludeRecentSelection(): String =
        "ui_trace_id IN " +
                "(SELECT id FROM apm_ui_traces " +
                "WHERE session_id = ? ) AND id NOT IN (" +
                "SELECT apm_web_view_trace.id " +
                "FROM apm_web_view_trace " +
                "INNER JOIN apm_ui_traces ON " +
                "apm_web_view_trace.ui_trace_id = " +
                "apm_ui_traces.id " +
                "WHERE apm_ui_traces.session_id = ? " +
                "ORDER BY apm_web_view_trace.id DESC " +
                " LIMIT ?" +
                ")"

    override fun deleteExcessTracesForSession(sessionId: String, maxCount: Int): Int {
        openDatabase()
        return runCatching {
            val database = openDatabase()
            val selection = buildExcludeRecentSelection()
            // The returned count is what WebViewTraceSaver records as dropped traces for the
            // session.
            database.delete(
                "apm_web_view_trace",
                selection,
                arrayOf(sessionId, sessionId, maxCount.toString())
            )
        }.onFailure {
            logDatabaseError(it)
        }.getOrDefault(0)
    }

    override fun deleteExcessTraces(maxCount: Int): Int {
        openDatabase()
        return runCatching {
            val selectionArgs: Array<String?> = arrayOfNulls(1)
            selectionArgs[0] = maxCount.toString()
            // Keeps the newest maxCount rows by id across all sessions. For example, 130 rows with
            // a limit of 100 deletes the 30 lowest ids.
            openDatabase().delete(
                "apm_web_view_trace",
                "id NOT IN (SELECT "
                        + "id"
                        + " FROM " + "apm_web_view_trace"
                        + " ORDER BY " + "id"
                        + " DESC " + " LIMIT ?)",
                selectionArgs
            )
        }.onFailure {
            logDatabaseError(it)
        }.getOrDefault(0)
    }

    /**
     * Reads only the first row and closes the cursor through use. A missing column or an empty
     * result gives null.
     */
    private fun readSessionId(cursor: Cursor?): String? {
        cursor?.use {
            return if (it.moveToFirst()) {
                val index = it.getColumnIndex("session_id")
                if (index >= 0) {
                    it.getString(index)
                } else {
                    null
                }
            } else {
                null
            }
        }
        return null
    }

    override fun deleteAll() {
        openDatabase().runCatching {
            // Deletes every row. Failures are only logged, so callers cannot tell whether the rows
            // were cleared.
            delete("apm_web_view_trace", null, null)
        }.onFailure { logDatabaseError(it) }
    }

    private fun logDatabaseError(throwable: Throwable) {
        // Each failure is both logged locally and reported as a non-fatal.
        logger.error("APM WebViewTraces Database error", throwable)
        IBGDiagnostics.reportNonFatal(throwable, "APM WebViewTraces Database error")
    }

    private fun openDatabase(): SQLiteDatabaseWrapper {
        // Each operation asks the manager for the database here rather than keeping a reference.
        return databaseManager.openDatabase()
    }
}
