/*
 * Stores each ANR as one row of the SDK database and reads the rows back as ANR models in
 * insertion order, oldest first. Rows are removed by the uuid of the incident's metadata.
 */
package com.instabug.anr.cache

import android.content.ContentValues
import android.database.Cursor
import com.instabug.anr.model.AnrModel
import com.instabug.commons.models.Incident
import com.instabug.commons.models.IncidentMetadata
import com.instabug.commons.utils.stateFromJson
import com.instabug.commons.utils.toJson
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** The ANR incidents found, kept in the SDK database until they are sent. */
internal object AnrCache {
    private const val TABLE = "anrs_table"

    fun insert(anr: AnrModel) {
        DatabaseManager.getInstance().openDatabase().insert(TABLE, null, ContentValues().apply {
            put("uuid", anr.metadata.uuid)
            put("session_id", anr.sessionId)
            put("error_json", anr.errorJson)
            put("state", anr.state?.toJson())
            put("type", anr.type.name)
            put("anr_version", anr.version)
        })
    }

    /**
     * Rows are sorted by the "id" column. The sequence ends at the first failed moveToNext, and
     * use closes the cursor even when a row fails to parse.
     */
    fun getAll(): List<AnrModel> =
        DatabaseManager.getInstance().openDatabase().query(TABLE, null, null, null, null, null, "id").use { cursor ->
            generateSequence { cursor.takeIf(Cursor::moveToNext)?.toAnr() }.toList()
        }

    fun delete(uuid: String) {
        DatabaseManager.getInstance().openDatabase().delete(TABLE, "uuid = ?", arrayOf(uuid))
    }

    private fun Cursor.toAnr() = AnrModel().apply {
        metadata = IncidentMetadata(getString(getColumnIndexOrThrow("uuid")))
        sessionId = getString(getColumnIndexOrThrow("session_id"))
        errorJson = getString(getColumnIndexOrThrow("error_json"))
        state = getString(getColumnIndexOrThrow("state"))?.let(::stateFromJson)
        // A stored type name that matches no Incident.Type throws here, and that makes the whole
        // getAll call fail.
        type = Incident.Type.valueOf(getString(getColumnIndexOrThrow("type")))
        version = getString(getColumnIndexOrThrow("anr_version"))
    }
}
