package com.instabug.bug.cache

import com.instabug.bug.model.Bug

/** The bug reports kept until they reach the backend. */
interface BugCache {
    fun save(bug: Bug)

    fun getBugs(): List<Bug>

    /** False when no report of that id is kept. */
    fun updateExternalId(internalId: Long, externalId: String): Boolean

    /**
     * Returns nothing, so deleting an id that is not kept goes unnoticed.
     */
    fun delete(internalId: Long)
}
