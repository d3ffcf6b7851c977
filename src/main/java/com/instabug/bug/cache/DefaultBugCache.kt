/*
 * Stores bug reports as rows of bugs_table in the SDK database, one row per internal id. Reads
 * come back sorted by id, and update and delete match a row by its id passed as a bound argument.
 */
package com.instabug.bug.cache

import android.content.ContentValues
import com.instabug.bug.model.Bug
import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** The bug reports in the SDK database. */
class DefaultBugCache : BugCache {
    /**
     * A getter, so each call asks the database manager to open the database again instead of
     * holding one handle.
     */
    private val database get() = DatabaseManager.getInstance().openDatabase()

    override fun save(bug: Bug) {
        val values = ContentValues().apply {
            put(ID, bug.internalId)
            put(EXTERNAL_ID, bug.externalId)
            put(TYPE, bug.type)
            put(CATEGORY, bug.category)
            put(MESSAGE, bug.message)
        }
        database.insertWithOnConflict(TABLE, null, values)
    }

    /**
     * use closes the cursor after toList has drained the sequence built from it.
     */
    override fun getBugs(): List<Bug> =
        database.query(TABLE, arrayOf(ID, EXTERNAL_ID, TYPE, CATEGORY, MESSAGE), null, null, null, null, ID).use { cursor ->
            generateSequence {
                if (!cursor.moveToNext()) return@generateSequence null
                // Column indexes follow the projection order above: 0 id, 1 external id, 2 type, 3
                // category, 4 message.
                Bug(cursor.getLong(0)).apply {
                    externalId = cursor.getString(1)
                    type = cursor.getString(2)
                    category = cursor.getString(3)
                    message = cursor.getString(4)
                }
            }.toList()
        }

    override fun updateExternalId(internalId: Long, externalId: String): Boolean {
        val values = ContentValues().apply { put(EXTERNAL_ID, externalId) }
        // True when at least one row matched; the id is bound as a string, so 42 is passed as
        // "42".
        return database.update(TABLE, values, "$ID = ?", arrayOf(internalId.toString())) > 0
    }

    override fun delete(internalId: Long) {
        // The count of deleted rows is dropped, so deleting an id with no row goes unnoticed.
        database.delete(TABLE, "$ID = ?", arrayOf(internalId.toString()))
    }

    private companion object {
        const val TABLE = "bugs_table"
        const val ID = "id"
        const val EXTERNAL_ID = "external_id"
        const val TYPE = "type"
        const val CATEGORY = "category"
        const val MESSAGE = "message"
    }
}
