package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.library.core.eventbus.AppStateEvent

/**
 * Usecase class responsible for handling the end of a flow on background.
 *
 * implement [AppFlowUseCase] to allow execution of the [invoke] function
 *
 * @param handler defined to access the AppFlow Handler
 * @param configurationProvider defined to access the AppFlowConfigurations
 */
class EndFlowOnBackgroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
) : AppFlowUseCase {
    private fun toBackgroundPair(
        appStateData: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>
    ): Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent>? {
        // Without a background event there is no background interval to measure, so this returns
        // null and no flows are touched.
        val bgEvent = appStateData.second ?: return null
        return appStateData.first to bgEvent
    }

    private fun endFlowIfNeeded(
        foregroundAppStateEvent: AppStateEvent.ForegroundAppStateEvent,
        backgroundAppStateEvent: AppStateEvent.BackgroundAppStateEvent
    ) = handler
        .handleBackgroundDuration(
            startTime = backgroundAppStateEvent.timeStampMillis,
            endTime = foregroundAppStateEvent.timeStampMillis,
            1
        )
        .takeIf { it == false }
        ?.run {
            handler.refreshActiveFlows(0)
        }

    private fun markActiveFlowsInForeground(): Boolean? = handler.markActiveFlowsInBackground(false)

    private fun dispatchStateChange(
        pair: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>
    ) {
        // With no background event the end check is skipped, but execute still marks active
        // flows as in the foreground.
        val bg = toBackgroundPair(pair) ?: return
        endFlowIfNeeded(bg.first, bg.second)
    }

    /**
     * This function is called when the app changes its state (foreground/background)
     * Ideally, [invoke] should consume its own argument [params]
     * [invoke] classes must override [FunctionN.invoke] and execute the functionality when this function is called
     *
     * Note: if an invoke class needs two arguments, don't use (arg1, arg2)
     * Send a [Pair] instead, using 'to' keyword,
     * then deconstruct using [component1] & [component2] in the actual use case implementation
     *
     * e.g. `Pair(amount, currency) to someInvokeObject()`
     *
     * @param params [Pair] containing foreground state and nullable background state events
     */
    fun execute(params: Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>) {
        // Nothing runs while the feature is disabled. Otherwise the background check runs before
        // active flows are marked as not in background.
        params
            .takeIf { configurationProvider.enabled }
            ?.apply {
                dispatchStateChange(this)
                markActiveFlowsInForeground()
            }
    }

    override fun invoke(params: Any?) {
        // This is an unchecked cast: a non-Pair argument throws ClassCastException, and wrong
        // element types fail only where they are used.
        execute(params as Pair<AppStateEvent.ForegroundAppStateEvent, AppStateEvent.BackgroundAppStateEvent?>)
    }
}
