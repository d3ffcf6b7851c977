package com.instabug.apm.handler.fragment

import com.instabug.apm.cache.handler.fragments.FragmentSpansCacheHandler
import com.instabug.apm.cache.handler.fragments.FragmentSpansEventsCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.model.FragmentSpansCacheModel
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.logger.internal.InternalLogger

class FragmentSpansHandlerImpl(
    private val fragmentSpansCacheHandler: FragmentSpansCacheHandler,
    private val fragmentSpansEventsCacheHandler: FragmentSpansEventsCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val apmConfigurationProvider: ApmConfiguration,
    private val apmLogger: InternalLogger
) : FragmentSpansHandler {

    /**
     * Persists a single fragment span and its events to cache.
     * Returns `true` when the span was stored.
     */
    override fun addFragmentSpans(fragmentSpans: FragmentSpans): Boolean = synchronized(this) {
        // When screen rendering or fragment spans are disabled the handler becomes null, nothing
        // is stored, and the method returns false.
        val fragmentCacheHandler = fragmentSpansCacheHandler.takeIf { isFragmentSpansEnabled() }
        fragmentCacheHandler?.addFragmentSpans(fragmentSpans)
            ?.takeIf { it != -1L }
            ?.also {
                // A cache id of -1 means the insert failed, so events and drop bookkeeping only
                // run for a span row that actually exists.
                fragmentSpansEventsCacheHandler.addEvents(fragmentSpans.events, it)
                // Spans without a session id are stored but skip the per-session drop counting and
                // trimming.
                fragmentSpans.sessionId?.let { sessionId ->
                    sessionMetaDataCacheHandler.incrementFragmentSpansTotalCount(sessionId, 1)
                    recordDroppedSpans(sessionId, 0)
                }
            } != null
    }

    /**
     * Returns all cached fragment spans for the given session, each with its events attached.
     */
    override fun getSessionFragmentSpans(sessionId: String): List<FragmentSpansCacheModel> = synchronized(this) {
        // The cache must return mutable models, because the events of each span are appended onto
        // the returned objects in place.
        fragmentSpansCacheHandler
            .getSessionFragmentSpans(sessionId)
            .ifEmpty { return emptyList() }
            .apply {
                forEach { span ->
                    val events = fragmentSpansEventsCacheHandler.getEvents(span.id)
                    span.events.addAll(events)
                }
            }
    }

    /**
     * Trims cached fragment spans and records any dropped spans for the session.
     */
    override fun trimFragmentSpans(sessionId: String) {
        fragmentSpansCacheHandler.trimAll()
        // The drop count is recorded only when positive, so trimming that removes nothing leaves
        // the session metadata alone.
        fragmentSpansCacheHandler.getDroppedSpansCount(sessionId).takeIf { it > 0 }?.also {
            recordDroppedSpans(sessionId, it)
        }
    }

    /**
     * Zeroing the sessions' fragment span counts too keeps them from outliving the spans they
     * counted; the other areas' session counts stay.
     */
    override fun clearAll() = synchronized(this) {
        fragmentSpansCacheHandler.clearAll()
        sessionMetaDataCacheHandler.resetFragmentSpansCounts()
    }

    private fun isFragmentSpansEnabled(): Boolean {
        return apmConfigurationProvider.isScreenRenderingEnabled && apmConfigurationProvider.isFragmentSpansEnabled
    }

    /**
     * Adds [droppedSpans] and then the spans removed past the per-session limit to the session's
     * dropped count, so it counts every span removed for the session. Example: with a per-session
     * limit of 2, five spans added one by one leave 2 cached and a dropped count of 3.
     */
    private fun recordDroppedSpans(sessionId: String, droppedSpans: Int) {
        sessionMetaDataCacheHandler.incrementDroppedSpans(sessionId, droppedSpans)
        fragmentSpansCacheHandler
            .removeExcessSpans(sessionId, apmConfigurationProvider.maxFragmentSpansPerSession)
            .takeIf { it > 0 }
            ?.also {
                sessionMetaDataCacheHandler.incrementDroppedSpans(sessionId, it)
                apmLogger.log("Fragment spans dropped count: $it")
            }
        // Applying the global cap after the per-session one keeps the total across sessions within
        // maxFragmentSpans.
        fragmentSpansCacheHandler.limitSpans(apmConfigurationProvider.maxFragmentSpans)
    }
}
