/*
 * Keeps bug reports in a concurrent map keyed by internal id, so saving the same id again replaces
 * the earlier report.
 */
package com.instabug.bug.cache

import com.instabug.bug.model.Bug
import java.util.concurrent.ConcurrentHashMap

/** The bug reports in memory only. */
class InMemoryBugCache : BugCache {
    private val bugs = ConcurrentHashMap<Long, Bug>()

    override fun save(bug: Bug) {
        bugs[bug.internalId] = bug
    }

    /**
     * Returns a new list sorted by ascending internal id.
     */
    override fun getBugs(): List<Bug> = bugs.values.sortedBy { it.internalId }

    /**
     * let yields Unit when the id is found and the expression is null otherwise, so an unknown id
     * gives false.
     */
    override fun updateExternalId(internalId: Long, externalId: String): Boolean =
        bugs[internalId]?.let { it.externalId = externalId } != null

    override fun delete(internalId: Long) {
        bugs.remove(internalId)
    }
}
