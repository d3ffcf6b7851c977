package com.instabug.apm.cache.handler.fragments

import com.instabug.apm.cache.model.FragmentEventsCacheModel
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent

/**
 * The cached fragment spans of each session, with the per-session and overall trimming.
 */
interface FragmentSpansCacheHandler {
    /** The new span's id, or -1. */
    fun addFragmentSpans(fragmentSpans: FragmentSpans): Long
    /**
     * Only the spans saved under this session id.
     */
    fun getSessionFragmentSpans(sessionId: String): List<FragmentSpansCacheModel>
    /** Trims every session to its span limit. */
    fun trimAll()
    /** How many of the session's spans the last [trimAll] removed. */
    fun getDroppedSpansCount(sessionId: String): Int
    /**
     * Deletes every span of every session.
     */
    fun clearAll()
    /** Removes the session's oldest spans past [limit]; gives how many. */
    fun removeExcessSpans(sessionId: String, limit: Int): Int
    /** Removes the oldest spans past [limit] in all. */
    fun limitSpans(limit: Int)
}

/**
 * The lifecycle events of a fragment span, keyed by the span's row id.
 */
interface FragmentSpansEventsCacheHandler {
    fun addEvents(events: List<FragmentSpansEvent>, fragmentId: Long)
    fun getEvents(fragmentId: Long): Collection<FragmentEventsCacheModel>
}
