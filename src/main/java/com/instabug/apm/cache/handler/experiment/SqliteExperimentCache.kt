/*
 * Stores experiment lists per session in the apm_experiment table, turning each list into a blob
 * through the two-way mapper on write and back into a list on read. Every database operation opens
 * the database through the manager and catches any exception. The exception is logged and reported
 * as a non-fatal instead of being thrown, so callers get a fallback value.
 */
package com.instabug.apm.cache.handler.experiment

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.map.TwoWayMapper

internal class SqliteExperimentCache(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val mapper: TwoWayMapper<List<*>, ByteArray>,
) : ExperimentCacheHandler {

    private fun buildContentValues(experiments: List<*>, sessionId: String): ContentValues {
        return ContentValues().apply {
            put("session_id", sessionId)
            put("experiment_array", mapper.mapForwards(experiments))
        }
    }

    override fun saveExperiments(experiments: List<*>, sessionId: String): Long {
        // Stays -1 when the insert throws, so callers can tell a failed save from the value
        // returned by a completed insert.
        var insertedRecord: Long = -1
        try {
            databaseManager.openDatabase().let { database ->
                insertedRecord = database.insertWithOnConflict(
                    "apm_experiment",
                    null,
                    buildContentValues(experiments, sessionId),
                )
            }
        } catch (ex: Exception) {
            logger.error("DB execution a sql failed", ex)
            IBGDiagnostics.reportNonFatal(ex, "DB execution a sql failed")
        }
        return insertedRecord
    }

    override fun clear() {
        try {
            // Deleting with no where clause removes the rows of every session, not just one.
            databaseManager.openDatabase().let { database ->
                database.delete("apm_experiment", null, null)
            }
        } catch (ex: Exception) {
            logger.error("DB execution a sql failed", ex)
            IBGDiagnostics.reportNonFatal(ex, "DB execution a sql failed")
        }
    }

    override fun getExperiments(sessionId: String): List<*> {
        try {
            databaseManager.openDatabase()
                .query(
                    "apm_experiment",
                    arrayOf("experiment_array"),
                    "session_id = ?",
                    arrayOf(sessionId),
                    null,
                    null,
                    null,
                )?.let { cursor ->
                    return readExperiments(cursor)
                }
        } catch (ex: Exception) {
            logger.error("DB execution a sql failed", ex)
            IBGDiagnostics.reportNonFatal(ex, "DB execution a sql failed")
        }
        return emptyList<Any>()
    }

    private fun readExperiments(cursor: Cursor): List<*> {
        return try {
            // Only the first matching row is read, so if a session has several rows, the rest are
            // ignored.
            if (cursor.moveToFirst()) {
                val experimentsByteArray = cursor.getBlob(
                    cursor.getColumnIndex("experiment_array"),
                )
                mapper.mapBackwards(experimentsByteArray)
            } else emptyList<Any>()
        } finally {
            // Closing in finally releases the cursor whether mapping succeeds or throws.
            cursor.close()
        }
    }
}
