/*
 * Stores APM app flows and their key/value attributes in two SQLite tables, opening the database
 * through the DatabaseManager on every call. A flow is found by its name and app launch id, and it
 * is active while is_ended is 0. Attribute operations target the newest active flow with a given
 * name through a nested id subquery. Rows are written through the two mappers and read back
 * through the cursor parser. Every public method runs inside runCatching, logs and reports any
 * failure as a non-fatal, and returns a fallback (-1, 0, an empty or partial list) instead of
 * throwing.
 */
package com.instabug.apm.appflow.handler

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.appflow.model.AppFlowAttributeModel
import com.instabug.apm.appflow.model.AppFlowInsertionModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper
import com.instabug.library.internal.storage.cache.db.contract.apm.ApmAppFlowEntry
import com.instabug.library.internal.storage.cache.dbv2.joinToArgs
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser

/**
 * appFlowMapper and attributeMapper turn models into insertable rows, and parser turns the joined
 * flow/attribute cursor from getAppFlows into AppFlow objects.
 */
internal class AppFlowDatabaseHandler(
    private val databaseManager: DatabaseManager,
    private val logger: InternalLogger,
    private val appFlowMapper: Mapper<AppFlowInsertionModel, ContentValues>,
    private val attributeMapper: Mapper<AppFlowAttributeModel, ContentValues>,
    private val parser: Parser<Cursor?, List<AppFlow>>
) : AppFlowCacheHandler {

    /**
     * Each operation calls this instead of holding a wrapper in a field.
     */
    private fun openDatabase(): SQLiteDatabaseWrapper = databaseManager.openDatabase()

    /**
     * Returns null in three cases: no active flow matches, rawQuery returns null, or the query
     * throws (the error is reported first).
     */
    private fun getAppFlowIdByName(name: String, appLaunchId: String): Long? = runCatching {
        openDatabase().rawQuery(
            QUERY_LAST_ACTIVE_FLOW_ID,
            arrayOf(name, appLaunchId)
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A missing id column makes this throw, and the surrounding runCatching turns that
                // into a reported null.
                cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            } else {
                null
            }
        }
    }.onFailure { ex ->
        reportError(ex, "get app flow by name")
    }.getOrNull()

    /**
     * When no active flow has this name in the launch, nothing is inserted and -1 is returned; a
     * failed insert also becomes null and then -1.
     */
    override fun addAppFlowAttribute(name: String, key: String, value: String, appLaunchId: String): Long =
        getAppFlowIdByName(name, appLaunchId)?.let { flowId ->
            runCatching {
                openDatabase().insert(
                    APM_FLOW_ATTRIBUTE_TABLE_NAME,
                    null,
                    attributeMapper.map(AppFlowAttributeModel(flowId = flowId, key = key, value = value))
                )
            }.onFailure { ex ->
                reportError(ex, "add app flow attribute")
            }.getOrNull()
        } ?: -1L

    /**
     * The nested QUERY_LAST_ACTIVE_FLOW_ID takes the two arguments, so only the newest active
     * flow's attributes are counted. For example, with "checkout" ids 3 (ended) and 7 (active),
     * only rows with flow_id 7 count.
     */
    override fun getAttributeCount(name: String, appLaunchId: String): Int = runCatching {
        openDatabase().rawQuery(
            "SELECT COUNT(*) FROM $APM_FLOW_ATTRIBUTE_TABLE_NAME WHERE flow_id IN ($QUERY_LAST_ACTIVE_FLOW_ID)",
            arrayOf(name, appLaunchId)
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // Column 0 is the COUNT(*) result.
                cursor.getInt(0)
            } else {
                0
            }
        } ?: 0
    }.onFailure {
        reportError(it, "getting attribute count")
    }.getOrElse { 0 }

    override fun clear() {
        // Failures are only logged and reported, so the caller cannot tell whether the tables were
        // cleared.
        runCatching {
            openDatabase().execSQL(ApmAppFlowEntry.DELETE_ALL)
        }.onFailure {
            reportError(it, "clear app flows")
        }
    }

    override fun insertAppFlow(insertionModel: AppFlowInsertionModel): Long = runCatching {
        openDatabase().insert(
            APM_FLOW_TABLE_NAME,
            null,
            appFlowMapper.map(insertionModel)
        )
    }.onFailure {
        reportError(it, "insert new app flow")
    }.getOrElse { -1L }

    /**
     * SELECT_FOR_INPROGRESS_BY_NAME has no LIMIT, so every active flow with this name in the
     * launch is ended, not just the newest. Returns the number of rows updated, or 0 on failure.
     */
    override fun endAppFlowWithEndTime(name: String, endTimeMicro: Long, appLaunchId: String) = runCatching {
        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            ContentValues().apply {
                put("end_time_mu", endTimeMicro)
                // After this the row no longer matches is_ended = 0, so later active-flow queries
                // skip it.
                put("is_ended", true)
            },
            SELECT_FOR_INPROGRESS_BY_NAME,
            arrayOf(name, appLaunchId)
        )
    }.onFailure { ex ->
        reportError(ex, "end app flow with duration")
    }.getOrDefault(0)

    /**
     * Flows whose apm_session_id is NULL never match the equality and are not counted.
     */
    override fun countFlowsInSession(sessionId: String) = runCatching {
        openDatabase().rawQuery(
            "SELECT COUNT(*) FROM $APM_FLOW_TABLE_NAME WHERE apm_session_id = ?",
            arrayOf(sessionId)
        )?.use {
            if (it.moveToFirst()) {
                it.getInt(0)
            } else {
                0
            }
        } ?: 0
    }.onFailure {
        reportError(it, "get app flows count")
    }.getOrElse { 0 }

    /**
     * Deletes flows that don't belong to the given session, keeping only the newest
     * [assignedMaxNumber] of them.
     * */
    override fun trimOtherSessionFlows(sessionId: String, assignedMaxNumber: Int) = runCatching {
        // A plain != never matches NULL in SQL, so IS NULL is added to include flows without a
        // session. The subquery keeps the newest ids. Example: other-session ids 1, 2, 5, 9 with
        // assignedMaxNumber 2 keeps 9 and 5 and deletes 1 and 2.
        openDatabase().delete(
            APM_FLOW_TABLE_NAME,
            "(apm_session_id != ? OR apm_session_id IS NULL) " +
                " AND id NOT IN (SELECT id FROM $APM_FLOW_TABLE_NAME WHERE (apm_session_id != ? OR apm_session_id IS NULL) ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, assignedMaxNumber.toString())
        )
    }.onFailure {
        reportError(it, "trim app flows")
    }.getOrDefault(0)

    /**
     * Ends active flows in the launch whose end_reason already equals endReason, leaving the
     * reason unchanged. setActiveFlowsEndReason is the method that sets end_reason without ending
     * the flow.
     */
    override fun endAbandonedFlows(appLaunchId: String, endReason: Int) = runCatching {
        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            ContentValues().apply {
                put("is_ended", true)
            },
            "$SELECT_FOR_INPROGRESS AND end_reason = ?",
            arrayOf(appLaunchId, endReason.toString())
        )
    }.onFailure {
        reportError(it, "end abandoned active app flows")
    }.getOrDefault(0)

    /**
     * Trims one session down to its newest assignedMaxNumber flows. Example: ids 4, 6, 8 with
     * limit 2 deletes 4. A limit of 0 deletes every flow of the session, and a negative limit
     * means no limit in SQLite, so nothing is deleted.
     */
    override fun trimSessionFlows(sessionId: String, assignedMaxNumber: Int) = runCatching {
        openDatabase().delete(
            APM_FLOW_TABLE_NAME,
            "apm_session_id = ? AND id NOT IN (SELECT id FROM $APM_FLOW_TABLE_NAME WHERE apm_session_id = ? ORDER BY id DESC LIMIT ?)",
            arrayOf(sessionId, sessionId, assignedMaxNumber.toString())
        )
    }.onFailure {
        reportError(it, "trim app flows")
    }.getOrDefault(0)

    /**
     * Same row selection as endAppFlowWithEndTime, but records the end reason instead of an end
     * time.
     */
    override fun endAppFlowWithReason(name: String, endReason: Int, appLaunchId: String) = runCatching {
        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            ContentValues().apply {
                put("end_reason", endReason)
                put("is_ended", true)
            },
            SELECT_FOR_INPROGRESS_BY_NAME,
            arrayOf(name, appLaunchId)
        )
    }.onFailure { ex ->
        reportError(ex, "end app flow with reason")
    }.getOrDefault(0)

    /**
     * The IS NULL condition fills the column once per flow, so later calls do not overwrite the
     * first core session an active flow saw.
     */
    override fun setCoreSessionId(coreSessionId: String, appLaunchId: String) = runCatching {
        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            ContentValues().apply {
                put("first_core_session_id", coreSessionId)
            },
            "first_core_session_id IS NULL AND $SELECT_FOR_INPROGRESS",
            arrayOf(appLaunchId)
        )
    }.onFailure {
        reportError(it, "set active flows coreSessionId")
    }.getOrDefault(0)

    /**
     * Deletes flows without a session that belong to another launch or have already ended.
     * */
    override fun dropDanglingFlows(launchId: String) = runCatching {
        // Flows that already have a session are never deleted here, whatever their launch or end
        // state.
        openDatabase().delete(
            APM_FLOW_TABLE_NAME,
            "apm_session_id IS NULL AND (app_launch_id != ? OR is_ended == 1)",
            arrayOf(launchId)
        )
    }.onFailure {
        reportError(it, "drop dangling flows")
    }.getOrDefault(0)

    /**
     * Arguments follow the placeholder order: name and launch fill the subquery, then key. Only
     * the newest active flow's attribute is removed.
     */
    override fun removeAppFlowAttribute(name: String, key: String, appLaunchId: String): Int = runCatching {
        openDatabase().delete(
            APM_FLOW_ATTRIBUTE_TABLE_NAME,
            "flow_id IN ($QUERY_LAST_ACTIVE_FLOW_ID) AND key = ?",
            arrayOf(name, appLaunchId, key)
        )
    }.onFailure { ex ->
        reportError(ex, "remove app flow attribute")
    }.getOrElse { 0 }

    /**
     * Only changes an existing key; if the key is absent, no row matches, nothing is inserted and
     * 0 is returned.
     */
    override fun updateAppFlowAttribute(name: String, key: String, newValue: String, appLaunchId: String): Int = runCatching {
        openDatabase().update(
            APM_FLOW_ATTRIBUTE_TABLE_NAME,
            ContentValues().apply { put("value", newValue) },
            "flow_id IN ($QUERY_LAST_ACTIVE_FLOW_ID) AND key = ?",
            arrayOf(name, appLaunchId, key)
        )
    }.onFailure { ex ->
        reportError(ex, "update app flow attribute")
    }.getOrElse { 0 }

    /**
     * Moves every active flow of the launch into newSession, including flows already assigned to
     * another session.
     */
    override fun migrateAppFlows(newSession: String, appLaunchId: String): Int = runCatching {
        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            ContentValues().apply {
                put("apm_session_id", newSession)
            },
            SELECT_FOR_INPROGRESS,
            arrayOf(appLaunchId)
        )
    }.onFailure { ex ->
        reportError(ex, "migrate app flows")
    }.getOrDefault(0)

    /**
     * The LEFT JOIN yields one row per attribute, plus a single row with null key and value for a
     * flow without attributes. Ordering by flow id keeps each flow's rows next to each other.
     */
    override fun getAppFlows(sessionId: String): List<AppFlow> = runCatching {
        val cursor = openDatabase().rawQuery(
            "SELECT $APM_FLOW_TABLE_NAME.*, $APM_FLOW_ATTRIBUTE_TABLE_NAME.key, $APM_FLOW_ATTRIBUTE_TABLE_NAME.value FROM $APM_FLOW_TABLE_NAME LEFT JOIN $APM_FLOW_ATTRIBUTE_TABLE_NAME ON $APM_FLOW_ATTRIBUTE_TABLE_NAME.flow_id = $APM_FLOW_TABLE_NAME.id WHERE $APM_FLOW_TABLE_NAME.apm_session_id = ? ORDER BY $APM_FLOW_TABLE_NAME.id",
            arrayOf(sessionId)
        )

        // The cursor is closed even if parsing throws; a null cursor is passed to the parser as
        // is.
        try {
            parser.parse(cursor)
        } finally {
            cursor?.close()
        }
    }.onFailure {
        reportError(it, "retrieve app flows")
    }.getOrDefault(emptyList())

    /**
     * Marks the end reason on active flows without ending them.
     */
    override fun setActiveFlowsEndReason(endReason: Int, inBackground: Boolean?, appLaunchId: String): Int = runCatching {
        val contentValues = ContentValues().apply {
            put("end_reason", endReason)
            // A null inBackground leaves is_background as it is and only sets the end reason.
            inBackground?.let { put("is_background", it) }
        }

        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            contentValues,
            SELECT_FOR_INPROGRESS,
            arrayOf(appLaunchId)
        )
    }.onFailure {
        reportError(it, "set active app flows end reason")
    }.getOrDefault(0)

    /**
     * The is_background != ? filter skips flows already in the requested state, so the result
     * counts only flows that changed.
     */
    override fun setActiveFlowsBackground(inBackground: Boolean, appLaunchId: String): Int = runCatching {
        val contentValues = ContentValues().apply {
            put("is_background", inBackground)
        }

        openDatabase().update(
            APM_FLOW_TABLE_NAME,
            contentValues,
            "is_background != ? AND $SELECT_FOR_INPROGRESS",
            arrayOf(inBackground.toSqlBool(), appLaunchId)
        )
    }.onFailure {
        reportError(it, "set active flows background state")
    }.getOrDefault(0)

    /**
     * Ids collected before a failure stay in the returned list, so an error can produce a partial
     * result rather than an empty one.
     */
    override fun getUnreadyCoreSessionIds(sessionIds: List<String>, launchId: String): List<String> {
        val unreadyCoreSessionIds = mutableListOf<String>()
        runCatching {
            val query = buildCoreSessionQuery(sessionIds)
            // The session ids fill the IN placeholders in order, then launchId fills
            // SELECT_FOR_INPROGRESS and "V3" fills core_session_version.
            queryCoreSessionIds(unreadyCoreSessionIds, query, sessionIds.toTypedArray<String>() + arrayOf(launchId, "V3"))
        }.onFailure {
            reportError(it, "get unready core session ids")
        }

        return unreadyCoreSessionIds
    }

    /**
     * Fills the given list in place. The returned cursor is already closed, and the caller uses
     * only the filled list.
     */
    private fun queryCoreSessionIds(
        unreadyCoreSessionIds: MutableList<String>,
        query: String,
        args: Array<String>
    ): Cursor? {
        return openDatabase().rawQuery(query, args)?.apply {
            try {
                if (moveToFirst()) {
                    do {
                        val coreId = getString(0)
                        unreadyCoreSessionIds += coreId
                    } while (moveToNext())
                }
            } finally {
                close()
            }
        }
    }

    /**
     * DISTINCT lists a core session once even when several of its active flows match.
     */
    private fun buildCoreSessionQuery(sessionIds: List<String>): String =
        "SELECT DISTINCT apm_session_table.core_session_id FROM apm_session_table INNER JOIN $APM_FLOW_TABLE_NAME ON $APM_FLOW_TABLE_NAME.apm_session_id = apm_session_table.session_id WHERE " +
                "apm_session_table.core_session_id IN" +
                " ${sessionIds.joinToArgs()} " +
                "AND $SELECT_FOR_INPROGRESS AND " +
                "apm_session_table.core_session_version = ? "

    private fun reportError(
        ex: Throwable,
        action: String?
    ) {
        // A null action leaves "null" in the message. For "trim app flows" the message is "APM app
        // flow database error : trim app flows".
        val logMessage = "APM app flow database error ${action?.let { ": $it" }}"
        logger.logError(logMessage, ex)
        IBGDiagnostics.reportNonFatal(ex, logMessage)
    }

    /**
     * Produces the string argument compared against is_background in setActiveFlowsBackground.
     */
    private fun Boolean.toSqlBool(): String = if (this) "1" else "0"

    companion object {
        private const val APM_FLOW_TABLE_NAME = "apm_flow"
        private const val APM_FLOW_ATTRIBUTE_TABLE_NAME = "apm_flow_attribute"
        /**
         * Columns are qualified with the table name so the clause still works inside the join in
         * buildCoreSessionQuery. It has one placeholder, for the launch id.
         */
        private const val SELECT_FOR_INPROGRESS = "apm_flow.app_launch_id = ? AND apm_flow.is_ended = 0"
        /**
         * Two placeholders, name then launch id, and every caller passes its arguments in that
         * order.
         */
        private const val SELECT_FOR_INPROGRESS_BY_NAME = "apm_flow.name = ? AND $SELECT_FOR_INPROGRESS"

        // Id of the newest active flow with the given name in the given launch
        private const val QUERY_LAST_ACTIVE_FLOW_ID =
            "SELECT id FROM $APM_FLOW_TABLE_NAME WHERE $SELECT_FOR_INPROGRESS_BY_NAME ORDER BY id DESC LIMIT 1"
    }
}
