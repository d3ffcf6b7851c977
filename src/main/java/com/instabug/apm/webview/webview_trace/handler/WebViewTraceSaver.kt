package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * Stores a finished WebView trace and keeps the per-session and global row limits enforced.
 */
internal class WebViewTraceSaver(
    private val webViewsCacheHandler: WebViewsCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val configurations: WebViewTraceConfiguration,
    private val logger: InternalLogger
) : TraceSink {

    override fun saveWebViewTrace(model: WebViewCacheModel, uiTraceId: Long) {
        if (!configurations.enabled) return

        // The UI trace id is used to find the owning session string.
        // Traces with no matching session are dropped.
        val sessionIdentifier = webViewsCacheHandler.findSessionId(uiTraceId)
        if (sessionIdentifier == null) {
            logger.debug("No sessions found, skipping saving WebView trace")
            return
        }

        val results = webViewsCacheHandler.insert(model, uiTraceId)
        // The count and trimming steps run only after a successful insert, so a failed insert
        // changes no metadata.
        if (results == -1L) return

        metaDataCacheHandler.incrementWebViewTracesCount(sessionIdentifier, 1)
        // Only the rows dropped for this session are counted as dropped, because the global trim
        // in the next line is not recorded in session metadata.
        val deletedForSession =
            webViewsCacheHandler.deleteExcessTracesForSession(sessionIdentifier, configurations.constrainedRequestLimit)
        webViewsCacheHandler.deleteExcessTraces(configurations.constrainedStoreLimit)
        if (deletedForSession > 0) {
            metaDataCacheHandler.addDroppedWebViewTraces(sessionIdentifier, deletedForSession)
            logger.info("Web Views spans dropped count: $deletedForSession")
        }
    }

    /**
     * Clears the cached rows and the sessions' web view trace counts together, so the counts don't
     * outlive their rows; the other areas' session counts stay.
     */
    override fun clear() {
        webViewsCacheHandler.deleteAll()
        metaDataCacheHandler.resetWebViewTracesCounts()
    }
}
