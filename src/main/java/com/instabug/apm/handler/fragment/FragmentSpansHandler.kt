package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.fragment.model.FragmentSpans

/** The fragment spans of the sessions, with their events. */
interface FragmentSpansHandler {
    /**
     * The result tells whether the spans were stored.
     */
    fun addFragmentSpans(fragmentSpans: FragmentSpans): Boolean
    fun getSessionFragmentSpans(sessionId: String): List<FragmentSpansCacheModel>
    fun trimFragmentSpans(sessionId: String)
    /**
     * Removes the spans of every session.
     */
    fun clearAll()
}
