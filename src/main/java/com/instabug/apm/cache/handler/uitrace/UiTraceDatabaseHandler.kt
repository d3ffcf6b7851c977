/*
 * Maps UI traces to rows of the UI traces table, keyed by the trace's own id, and screen loadings
 * to rows of the screen loading table that carry a ui_trace_id. Every query goes through db, which
 * turns any exception into a logged, reported non-fatal plus a default result. values and toModel
 * translate between the model and the columns; the hangs snapshot travels as a JSON array. Trims
 * always keep the traces with the latest start_timestamp, either per session under uiTraceMaxCount
 * or across all sessions under the given limit.
 */
package com.instabug.apm.cache.handler.uitrace

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.cache.model.UiHangsCacheModel
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import org.json.JSONArray
import org.json.JSONObject

/** The UI traces in table apm_ui_traces, within the per-session and the store limits of [configuration]. */
internal class UiTraceDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val configuration: ApmConfiguration,
    private val logger: InternalLogger,
) : UiTraceCacheHandler {
    /**
     * Runs block against a freshly opened database. Any throwable is logged, reported and replaced
     * by default.
     */
    private fun <T> db(default: T, block: (SQLiteDatabaseWrapper) -> T): T =
        runCatching { block(databaseManager.openDatabase()) }.onFailure {
            logger.logError("APM UI traces database error", it)
            IBGDiagnostics.reportNonFatal(it, "APM UI traces database error")
        }.getOrDefault(default)

    /**
     * Synchronized, so two calls on this handler cannot both see the id as missing and both
     * insert. An existing row is left unchanged and its id returned. Otherwise the model's values
     * are inserted with the id set explicitly, and the insert's result is returned.
     */
    @Synchronized
    override fun findTraceId(uiTraceCacheModel: UiTraceCacheModel): Long = db(-1L) { database ->
        val id = uiTraceCacheModel.id
        // A null cursor gives a null found, which counts as missing and leads to an insert.
        val found = database.query(TABLE, arrayOf("id"), "id = ?", arrayOf(id.toString()), null, null, null)?.use { it.moveToFirst() }
        if (found == true) id else database.insert(TABLE, null, values(uiTraceCacheModel).apply { put("id", id) })
    }

    /**
     * Updates by id only and never inserts, so a trace without a row yields 0. findTraceId is what
     * creates the row.
     */
    override fun updateUiTrace(uiTraceCacheModel: UiTraceCacheModel): Int =
        db(0) { it.update(TABLE, values(uiTraceCacheModel), "id = ?", arrayOf(uiTraceCacheModel.id.toString())) }

    /**
     * Counts the session's rows beyond limit, never below zero. For example, 230 rows with a limit
     * of 200 gives 30, and 150 rows gives 0.
     */
    override fun countExcessUiTraces(sessionId: String, limit: Int): Int = db(0) { database ->
        database.rawQuery("SELECT COUNT(*) FROM $TABLE WHERE session_id = ?", arrayOf(sessionId))
            ?.use { if (it.moveToFirst()) (it.getInt(0) - limit).coerceAtLeast(0) else 0 } ?: 0
    }

    /**
     * The limit comes from configuration on each call, and the session keeps its latest traces by
     * start_timestamp.
     */
    override fun trimSessionUiTraces(sessionId: String) {
        db(0) { it.delete(TABLE, OVER_SESSION_LIMIT, arrayOf(sessionId, sessionId, configuration.uiTraceMaxCount.toString())) }
    }

    /**
     * Keeps the limit traces with the latest start_timestamp across all sessions. Rows with the
     * same timestamp at the cut-off fall on either side as SQLite orders them.
     */
    override fun trimUiTraces(limit: Int) {
        db(0) { it.delete(TABLE, "id NOT IN (SELECT id FROM $TABLE ORDER BY start_timestamp DESC LIMIT ?)", arrayOf(limit.toString())) }
    }

    /**
     * cacheTrimLimit is the configured UI trace store limit.
     */
    override fun trim() = trimUiTraces(configuration.cacheTrimLimit)

    /**
     * Empties both tables; the summed count is discarded.
     */
    override fun clear() {
        db(0) { it.delete(TABLE, null, null) + it.delete(SCREEN_LOADING_TABLE, null, null) }
    }

    override fun clearScreenLoadings() {
        db(0) { it.delete(SCREEN_LOADING_TABLE, null, null) }
    }

    /**
     * Reads every column ordered by start_timestamp, oldest first. A row that fails to map makes
     * db return an empty list for the whole session.
     */
    override fun getUiTraces(sessionId: String): List<UiTraceCacheModel> = db(emptyList()) { database ->
        database.query(TABLE, null, "session_id = ?", arrayOf(sessionId), null, null, "start_timestamp")
            ?.use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.toModel() else null }.toList() }.orEmpty()
    }

    /**
     * The id is left out here. findTraceId adds it for the insert, and updateUiTrace uses it only
     * in the where clause. startTimeMicro, endTime and the flags have no column, so they are not
     * stored.
     */
    private fun values(model: UiTraceCacheModel) = ContentValues().apply {
        put("session_id", model.sessionId)
        put("name", model.name)
        put("screen_title", model.screenTitle)
        put("battery_level", model.batteryLevel)
        put("power_save_mode", model.powerSaveModeEnabled)
        put("orientation", model.screenOrientation)
        put("start_timestamp", model.timeStampMicros)
        put("duration", model.elapsedTimeMicro)
        put("refresh_rate", model.refreshRate)
        put("activity_name", model.activityName)
        put("module_name", model.moduleName)
        put("user_defined", model.isUserDefined)
        // No snapshot stores NULL. Otherwise the hang lengths are stored as a JSON array string
        // such as [120000,95000].
        put("ui_hangs", model.snapshot?.let { JSONArray(it.hangs).toString() })
        put("pre_created_time", model.preCreatedTimeMicro)
        put("created_time", model.createdTimeMicro)
    }

    /**
     * Looks columns up by name with getColumnIndexOrThrow, so a missing column throws. The id is
     * asserted non-null. NULL columns fall back to the model's own defaults, for example -1 for
     * the battery level.
     */
    private fun Cursor.toModel() = UiTraceCacheModel(long("id")!!).also {
        it.sessionId = string("session_id")
        it.name = string("name").orEmpty()
        it.screenTitle = string("screen_title").orEmpty()
        it.batteryLevel = long("battery_level")?.toInt() ?: -1
        // A stored 0 reads back as false and any other number as true. NULL keeps the flag
        // unknown.
        it.powerSaveModeEnabled = long("power_save_mode")?.let { value -> value != 0L }
        it.screenOrientation = string("orientation").orEmpty()
        it.timeStampMicros = long("start_timestamp") ?: 0
        it.elapsedTimeMicro = long("duration") ?: 0
        it.refreshRate = long("refresh_rate")?.toInt() ?: 0
        it.activityName = string("activity_name")
        it.moduleName = string("module_name")
        // Only a stored 1 counts as user defined; NULL and other values read back as false.
        it.isUserDefined = long("user_defined") == 1L
        // Parses the JSON array back into hang lengths. Text that is not valid JSON throws and
        // fails the whole read.
        it.snapshot = string("ui_hangs")?.let { hangs -> JSONArray(hangs).let { array -> UiHangsCacheModel(List(array.length(), array::getLong)) } }
        it.preCreatedTimeMicro = long("pre_created_time")
        it.createdTimeMicro = long("created_time")
    }

    /**
     * These helpers return null for SQL NULL instead of the cursor's own fallback values.
     */
    private fun Cursor.string(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.long(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * Null metrics are stored as an empty JSON object. The result is the insert's row id, or -1
     * when the write throws.
     */
    override fun cacheScreenLoading(cache: ScreenLoadingCache, uiTraceId: Long): Long = db(-1L) {
        val values = ContentValues().apply {
            put("ui_trace_id", uiTraceId)
            put("metrics", JSONObject(cache.metrics().orEmpty()).toString())
        }
        it.insert(SCREEN_LOADING_TABLE, null, values)
    }

    private companion object {
        const val TABLE = "apm_ui_traces"
        const val SCREEN_LOADING_TABLE = "apm_screen_loading"
        /**
         * Bound in this order: session id, session id, limit. The subquery selects the session's
         * latest traces by start_timestamp, and every other row of that session is deleted.
         */
        const val OVER_SESSION_LIMIT =
            "session_id = ? AND id NOT IN (SELECT id FROM $TABLE WHERE session_id = ? ORDER BY start_timestamp DESC LIMIT ?)"
    }
}
