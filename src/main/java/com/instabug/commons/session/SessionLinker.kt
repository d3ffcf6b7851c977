package com.instabug.commons.session

import android.content.ContentValues
import com.instabug.commons.models.Incident
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/**
 * Links each session to its incidents of each type, for the session's report. A type linked with
 * [linkIncidentType] is still looked for in the session; [linkIncident] settles it, with the
 * incident's id or with none when the session had no such incident.
 */
class SessionLinker {
    /**
     * The row is unvalidated and has no incident id: the type is still being looked for.
     */
    fun linkIncidentType(sessionId: String, type: Incident.Type) {
        DatabaseManager.getInstance().openDatabase().insert(TABLE, null, values(sessionId, type, null, false))
    }

    /**
     * The row is validated. A null cacheDirName records that the session had no incident of this
     * type.
     */
    fun linkIncident(sessionId: String, cacheDirName: String?, type: Incident.Type) {
        DatabaseManager.getInstance().openDatabase().insertWithOnConflict(TABLE, null, values(sessionId, type, cacheDirName, true))
    }

    private fun values(sessionId: String, type: Incident.Type, incidentId: String?, validated: Boolean) =
        ContentValues().apply {
            put("session_id", sessionId)
            // The enum's name is what is stored.
            put("incident_type", type.name)
            put("incident_id", incidentId)
            put("validated", validated)
        }

    private companion object {
        const val TABLE = "session_incidents"
    }
}
