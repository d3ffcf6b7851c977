/*
 * Manages app flows by forwarding most operations to AppFlowCacheHandler, scoped to one app launch
 * id. Almost every operation first checks configurations.enabled and returns null when the feature
 * is off, so callers can tell "disabled" apart from a false "nothing changed". clear and
 * getSessionFlows skip that check, and deleteFlows returns nothing either way. Row counts above
 * zero, or an insert id other than -1, become true. On a session change, handleNewSession tags
 * active flows with the current core session id before migrating them. updateSessionId records the
 * previous session's flow count, trims that session to requestLimit, then trims the other sessions
 * to storeLimit.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logDroppedFlowsCount
import com.instabug.apm.appflow.model.AppFlowInsertionModel
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.SpanIDProvider

internal class AppFlowHandlerImpl(
    private val cacheHandler: AppFlowCacheHandler,
    private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
    private val sessionHandler: SessionHandler,
    private val configurations: AppFlowConfigurations,
    private val logger: InternalLogger,
    appLaunchIdProvider: SpanIDProvider,
) : AppFlowHandler {

    /**
     * Read from the provider on first use and then kept, so every cache call from this instance
     * uses the same launch id even if the provider's value changes later.
     */
    private val appLaunchId by lazy { appLaunchIdProvider.spanId }

    /**
     * Runs whether or not the feature is enabled.
     */
    override fun clear() {
        cacheHandler.clear()
    }

    override fun getAttributesCount(
        name: String,
    ): Int? =
        if (configurations.enabled) {
            cacheHandler.getAttributeCount(
                name = name,
                appLaunchId = appLaunchId
            )
        } else {
            null
        }

    override fun refreshActiveFlows(
        endReason: Int,
        inBackground: Boolean?,
    ): Boolean? =
        if (configurations.enabled) {
            // True only if at least one active flow of this launch was updated; with no active
            // flows the count is 0 and the result is false.
            cacheHandler.setActiveFlowsEndReason(
                endReason = endReason,
                inBackground = inBackground,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }

    // The sessions with no flow in progress are the ready ones.
    override fun filterReady(sessionIds: List<String>): List<String>? = if (configurations.enabled) {
        // Example: ids [a, b, c] with unready [b] give [a, c]. Subtracting a set removes every
        // copy of an unready id, while duplicate ready ids stay.
        sessionIds - cacheHandler.getUnreadyCoreSessionIds(sessionIds, appLaunchId).toSet()
    } else {
        null
    }

    override fun startFlow(
        name: String,
        startTimestamp: Long,
        startTimeMicro: Long,
        inBackground: Boolean,
    ): Boolean? = if (configurations.enabled) {
        insertFlow(
            name = name,
            startTimestamp = startTimestamp,
            startTimeMicro = startTimeMicro,
            inBackground = inBackground,
        )
    } else {
        null
    }


    /**
     * Not gated on enabled, so stored flows are still returned when the feature is off.
     */
    override fun getSessionFlows(sessionId: String) = cacheHandler.getAppFlows(sessionId)

    override fun markActiveFlowsInBackground(
        inBackground: Boolean,
    ): Boolean? =
        if (configurations.enabled) {
            cacheHandler.setActiveFlowsBackground(
                inBackground = inBackground,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }

    override fun endFlow(
        name: String,
        endTimeMicro: Long,
    ): Boolean? =
        if (configurations.enabled) {
            cacheHandler.endAppFlowWithEndTime(
                name = name,
                endTimeMicro = endTimeMicro,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }

    override fun updateAttribute(
        name: String,
        key: String,
        newValue: String,
    ): Boolean? {
        return if (configurations.enabled) {
            cacheHandler.updateAppFlowAttribute(
                name = name,
                key = key,
                value = newValue,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }
    }

    override fun handleBackgroundDuration(
        startTimestamp: Long,
        endTimestamp: Long,
        endReason: Int,
    ): Boolean? {
        var isSlowFlow: Boolean? = null
        if (configurations.enabled) {
            // Example: with a threshold of 5000, start 1000 and end 7000 give 6000 > 5000, so the
            // abandoned flows are ended. A gap of exactly 5000 is not slow.
            isSlowFlow = (endTimestamp - startTimestamp) > configurations.idlingTimeThresholdMs
            if (isSlowFlow) {
                cacheHandler.endAbandonedFlows(
                    appLaunchId = appLaunchId,
                    endReason = endReason
                )
            }
        }
        // Reports whether the gap passed the threshold, not whether any flow was actually ended.
        return isSlowFlow
    }

    override fun updateSessionId(
        currentSessionId: String,
        previousSessionId: String?,
    ): Boolean? {
        var result: Boolean? = null

        if (configurations.enabled) {
            // The result is true when a session id resolves and cleanup runs. It is false when
            // neither a previous id nor a looked-up id exists.
            result = resolveSessionId(
                previousSessionId = previousSessionId,
                currentSessionId = currentSessionId
            )?.also { resolvedSessionId ->
                cleanUpFlow(
                    currentSessionId = currentSessionId,
                    resolvedSessionId = resolvedSessionId
                )
            } != null
        }
        return result
    }

    override fun endFlowIfExists(name: String, endReason: Int): Boolean? =
        if (configurations.enabled) {
            cacheHandler.endAppFlowWithReason(
                name = name,
                endReason = endReason,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }

    override fun addAttribute(
        name: String,
        key: String,
        value: String,
    ): Boolean? =
        if (configurations.enabled) {
            // Compared with -1L as an insert result, unlike the other updates, which compare a
            // changed-row count with zero.
            cacheHandler.addAppFlowAttribute(
                name = name,
                key = key,
                value = value,
                appLaunchId = appLaunchId
            ) != -1L
        } else {
            null
        }

    override fun removeAttribute(key: String, name: String): Boolean? =
        if (configurations.enabled) {
            cacheHandler.removeAppFlowAttribute(
                name = name,
                key = key,
                appLaunchId = appLaunchId
            ) > 0
        } else {
            null
        }

    override fun handleNewSession(
        newSession: String,
    ) = if (configurations.enabled) {
        // Active flows get the core session id before migration, so the migrated rows already
        // carry it.
        setActiveFlowsCoreSessionId()
        cacheHandler.migrateAppFlows(
            newSessionId = newSession,
            appLaunchId = appLaunchId
        )
    } else {
        null
    }

    override fun deleteFlows() {
        if (configurations.enabled) {
            cacheHandler.dropDanglingFlows(
                appLaunchId = appLaunchId
            )
        }
    }

    /**
     * The model captures the current session at insert time; coreSessionId is null when there is
     * no current session.
     */
    private fun insertFlow(
        name: String,
        startTimestamp: Long,
        startTimeMicro: Long,
        inBackground: Boolean,
    ) = AppFlowInsertionModel(
        name = name,
        startTimestamp = startTimestamp,
        startTimeMicro = startTimeMicro,
        appLaunchId = appLaunchId,
        coreSessionId = sessionHandler.getCurrentSession()?.coreSessionId,
        sessionId = sessionHandler.getCurrentSessionId(),
        inBackground = inBackground
    ).let { insertionModel ->
        cacheHandler.insertAppFlow(insertionModel) != -1L
    }

    private fun setActiveFlowsCoreSessionId() {
        // Does nothing when there is no current session or it has no core session id.
        sessionHandler.getCurrentSession()?.coreSessionId?.also {
            cacheHandler.setCoreSessionId(
                coreSessionId = it,
                appLaunchId = appLaunchId
            )
        }
    }

    private fun trimOtherSessionFlows(currentSessionId: String): Int =
        cacheHandler.trimOtherSessionFlows(
            sessionId = currentSessionId,
            maxFlows = configurations.storeLimit
        )

    /**
     * Returns null and stores nothing when no flows were dropped; otherwise the dropped count is
     * saved on the session's metadata and logged.
     */
    private fun reportDroppedFlows(sessionId: String): Int? = cacheHandler.trimSessionFlows(
        sessionId = sessionId,
        maxFlows = configurations.requestLimit
    ).takeIf { it > 0 }?.also { droppedFlows ->
        sessionMetaDataCacheHandler.setDroppedFlowCount(sessionId, droppedFlows)
        logger.logDroppedFlowsCount(droppedFlows)
    }

    private fun persistFlowCount(sessionId: String) {
        val flowCount = cacheHandler.countFlowsInSession(sessionId)
        sessionMetaDataCacheHandler.saveFlowCount(sessionId, flowCount)
    }

    // Stores the flow count and trims the flows of the resolved session, then trims the current one
    private fun cleanUpFlow(
        currentSessionId: String,
        resolvedSessionId: String,
    ) {
        // The count is saved before trimming, so it includes flows that the next step drops.
        persistFlowCount(resolvedSessionId)
        reportDroppedFlows(resolvedSessionId)
        // The current session id is passed as the one to keep, and the other sessions are trimmed
        // to storeLimit.
        trimOtherSessionFlows(currentSessionId)
    }

    // Without a previous id, the session id is looked up from the current session id
    private fun resolveSessionId(
        previousSessionId: String?,
        currentSessionId: String,
    ) = previousSessionId ?: sessionHandler.getPreviousSessionId(currentSessionId)
}
