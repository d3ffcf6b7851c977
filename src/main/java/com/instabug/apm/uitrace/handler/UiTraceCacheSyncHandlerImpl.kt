package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger

/**
 * Keeps a cached UI trace in step with its session metadata: tags it identified (flag 1) and
 * synced (flag 4), updates session counts and trims the cache.
 */
internal class UiTraceCacheSyncHandlerImpl(
    private val cacheHandler: UiTraceCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurationProvider: ApmConfiguration,
    private val logger: InternalLogger,
) : UiTraceCacheSyncHandler {

    private fun isUiTraceIdentified(uiTraceCacheModel: UiTraceCacheModel) = uiTraceCacheModel.hasFlag(1)
    private fun hasSyncFlag(uiTraceCacheModel: UiTraceCacheModel) = uiTraceCacheModel.hasFlag(4)

    private fun isSessionUpdatable(uiTraceCacheModel: UiTraceCacheModel): Boolean {
        // a trace that is not identified yet is only marked, not updated
        if (!isUiTraceIdentified(uiTraceCacheModel)) {
            // An unidentified trace is only looked up here; it counts as updatable only if the
            // lookup set flag 1.
            markUiTraceAsUpdated(uiTraceCacheModel)
            return isUiTraceIdentified(uiTraceCacheModel)
        }

        val result = uiTraceCacheModel.sessionId?.let { sessionId ->
            cacheHandler.updateUiTrace(uiTraceCacheModel) > 0
        }

        // A null result means the trace had no session id, so no update was attempted.
        if (result == null) {
            logger.warn("UITrace was not updated. APM session is null")
        }

        // True only when the trace has a session id and the cache update touched at least one row.
        return result == true
    }

    /**
     * Syncs an identified UI trace that is not yet synced with its session metadata,
     * updates the session's UI traces count and trims the cached UI traces.
     */
    private fun updateUiTraceCache(uiTraceCacheModel: UiTraceCacheModel) {
        uiTraceCacheModel.takeIf(::isUiTraceIdentified)
            ?.takeIf { !hasSyncFlag(it) }
            ?.let { uiTrace ->
                val sessionId = uiTrace.sessionId ?: return

                // Flag 4 is set only when the session metadata holds this session under value 1;
                // the count and trim steps below run either way.
                if (metaDataCacheHandler.hasSession(sessionId, 1)) {
                    uiTrace.addFlag(4)
                }

                // updated synced UI traces count
                val updatedCount = cacheHandler.countExcessUiTraces(sessionId, configurationProvider.getUiTraceMaxCount())
                // A zero count leaves the session's stored count as it is.
                if (updatedCount > 0) {
                    metaDataCacheHandler.addToDroppedUiTracesCount(sessionId, updatedCount)
                }
                // Per-session traces are cleared only after their count has been saved to the
                // session metadata.
                cacheHandler.trimSessionUiTraces(sessionId)
                // trim cache
                cacheHandler.trimUiTraces(configurationProvider.cacheTrimLimit)
            }
    }

    /**
     * Does nothing for a trace with no session id or one that already has flag 1.
     */
    override fun markUiTraceAsUpdated(uiTraceCacheModel: UiTraceCacheModel) {
        uiTraceCacheModel
            .takeIf { it.sessionId != null }
            ?.takeIf { !isUiTraceIdentified(it) }
            ?.let { uiTrace ->
                // a row id other than -1 marks the trace as identified
                val traceId = cacheHandler.findTraceId(uiTrace)
                if (traceId != -1L) {
                    uiTraceCacheModel.addFlag(1)
                }
            }
    }

    /**
     * Handles the update of UI traces for a session in the APM module.
     *
     */
    override fun handleUiTraceUpdate(cacheModel: UiTraceCacheModel) {
        // Cache sync runs only once the trace is identified and its update succeeded.
        if (isSessionUpdatable(cacheModel)) {
            updateUiTraceCache(cacheModel)
        } else {
            logger.warn("Session meta data was not updated. Failed to update UITrace")
        }
    }

    override fun trimCache() {
        cacheHandler.trim()
    }

    override fun clearCache() {
        // Clears the traces and the sessions' dropped UI traces count, so no count is left over for
        // traces that are gone; the other areas' session counts stay.
        cacheHandler.clear()
        metaDataCacheHandler.resetDroppedUiTracesCount()
    }
}
