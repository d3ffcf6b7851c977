/*
 * Stores Compose spans in the apm_compose_spans table through the database manager. Models are
 * turned into rows by the mapper, and rows are read back by the parser. Each method catches its
 * own failures, reports them through reportDatabaseError, and returns a neutral value: -1 from
 * insert, null from reads, 0 from the session trim. The manager calls insertSpan first and then
 * the two trim methods to keep the table bounded.
 */
package com.instabug.apm.compose.compose_spans.handler

import android.content.ContentValues
import android.database.Cursor

import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

internal class ComposeSpansDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val modelContentValuesMapper: Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues>,
    private val cursorParser: Parser<Cursor, List<ComposeSpansCacheModel>>,
    private val logger: InternalLogger
) : ComposeSpansCacheHandler {

    private fun getDatabaseWrapper(): SQLiteDatabaseWrapper {
        return databaseManager.openDatabase()
    }

    // Returns -1 when the insert fails
    override fun insertSpan(model: ComposeSpansCacheModel, sessionId: String): Long = runCatching {
        val sqLiteDatabaseWrapper = getDatabaseWrapper()
        val contentValues = modelContentValuesMapper.map(Pair(model, sessionId))
        sqLiteDatabaseWrapper.insert("apm_compose_spans", null, contentValues)
    }.getOrElse {
        reportDatabaseError(it)
        -1
    }

    /**
     * Zeroes these three columns on every row in the table, across all sessions, without deleting
     * any spans.
     */
    override fun resetSpanDurations() {
        runCatching {
            val contentValues = ContentValues().apply {
                put("show_as_screen", 0)
                put("start_timestamp_micros", 0)
                put("duration_micros", 0)
            }
            // A null where clause and null arguments make the update apply to all rows.
            getDatabaseWrapper().update("apm_compose_spans", contentValues, null, null)
        }.onFailure {
            reportDatabaseError(it)
        }
    }

    /**
     * Returns null when the query or parsing fails, and an empty result only if the parser yields
     * one for a session with no rows.
     */
    override fun getSpans(sessionId: String): List<ComposeSpansCacheModel>? = runCatching {
        getDatabaseWrapper().query(
            "apm_compose_spans",
            null,
            "session_id = ?",
            arrayOf(sessionId),
            null,
            null,
            null
        ).use {
            // Wrapping the parse in use closes the cursor after parsing, even if the parser
            // throws.
            cursorParser.parse(it)
        }
    }.onFailure {
        reportDatabaseError(it)
    }.getOrNull()

    // Keeps only the newest spans of the session up to the limit, returns the deleted count
    override fun trimSessionSpans(sessionId: String, limit: Int): Int {
        return runCatching {
            // The session id appears twice in the query, so it is bound twice below.
            // Newer spans have larger span ids, so the subquery keeps the newest limit rows. With
            // limit 200 and 250 rows in the session, the 50 oldest are deleted.
            val clearQuery = "session_id = ? AND span_id NOT IN (" +
                    "SELECT span_id FROM apm_compose_spans " +
                    "WHERE session_id = ? " +
                    "ORDER BY span_id DESC " +
                    " LIMIT ?)"

            val whereArgs = arrayOf(
                sessionId, sessionId, limit.toString()
            )

            getDatabaseWrapper().delete("apm_compose_spans", clearQuery, whereArgs)
        }.onFailure {
            // Returning 0 on failure means the caller records no dropped spans for this call.
            reportDatabaseError(it)
        }.getOrDefault(0)
    }

    /**
     * Applies the same newest-first rule to the whole table, regardless of session. For example,
     * with limit 1000 and 1200 rows, the 200 oldest are deleted. Nothing is returned, so these
     * deletions are not counted as dropped spans.
     */
    override fun trimSpans(limit: Int) {
        runCatching {
            val clearQuery = "span_id NOT IN (" +
                    "SELECT span_id FROM apm_compose_spans " +
                    "ORDER BY span_id DESC " +
                    " LIMIT ?)"

            val whereArgs = arrayOf(limit.toString())

            getDatabaseWrapper().delete("apm_compose_spans", clearQuery, whereArgs)
        }.onFailure {
            reportDatabaseError(it)
        }
    }

    override fun deleteAllSpans() {
        runCatching {
            getDatabaseWrapper().delete("apm_compose_spans", null, null)
        }.onFailure {
            reportDatabaseError(it)
        }
    }

    /**
     * Every handler method sends its failures here, so each one is both logged and reported as a
     * non-fatal.
     */
    private fun reportDatabaseError(throwable: Throwable) {
        val errorMessage = "ComposeSpans Database error"
        logger.logError(errorMessage, throwable)
        IBGDiagnostics.reportNonFatal(throwable, errorMessage)
    }
}
