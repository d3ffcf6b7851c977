package com.instabug.apm.appflow

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.cache.model.SessionAppFlowCounts
import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher

/**
 * Enriches a [SessionCacheModel] with application flow data
 * In addition, it trims the number of application flow data to the maximum allowed size
 * @param handler the Application flow handler to get the application flow data
 * @param configurationProvider the configuration provider to get the maximum number of application
 * flows allowed
 */
internal class AppFlowSessionTrimmer(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
) : SessionCacheEnricher {

    override fun enrich(sessionId: String, sessionCacheModel: SessionCacheModel) {
        val appFlows = handler.getSessionFlows(sessionId)

        val trimmed = trimSessions(appFlows, configurationProvider.requestLimit)
        // Both sizes are taken before the model is replaced so the drop count reflects the full
        // list.
        updateCounters(sessionCacheModel.appFlowCounts, trimmed.size, appFlows.size)

        sessionCacheModel.appFlows = trimmed
    }

    private inline fun <reified T : AppFlow> trimSessions(list: List<T>, limit: Int): List<T> {
        // Sorting happens only when over the limit; a list within it keeps its order. Example: 12
        // flows with limit 10 keep the first 10 after sorting.
        return if (list.size > limit) list.sortedWith(AppFlowOrderComparator()).take(limit)
        else list
    }

    private fun updateCounters(
        counts: SessionAppFlowCounts?,
        trimmedSize: Int,
        originalSize: Int
    ) {
        // Counters change only when something was dropped; 12 trimmed to 10 gives
        // appFlowsDroppedByRequestLimit 2, the flows dropped by the request limit.
        if (counts != null && trimmedSize < originalSize) {
            counts.appFlowsDroppedByRequestLimit = originalSize - trimmedSize
        }
    }
}
