/*
 * Sends the span from the moment the app went to the background until a given time to the flow
 * handler, and returns the handler's answer.
 */
package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent

class BackgroundDurationUseCase(
    private val appStateProvider: Provider<AppStateEvent?>,
    private val handler: AppFlowHandler
) : AppFlowUseCase {
    fun checkBackgroundDuration(now: Long): Boolean? {
        val appState = appStateProvider.invoke()
        // Only a background state reaches the handler; a foreground or null state returns false
        // without calling it.
        return if (appState is AppStateEvent.BackgroundAppStateEvent) {
            handler.handleBackgroundDuration(
                startTime = appState.timeStampMillis,
                endTime = now,
                1
            )
        } else false
    }

    /**
     * params must be a non-null Number or the cast throws; it is converted with toLong.
     */
    override fun invoke(params: Any?): Boolean? = checkBackgroundDuration((params as Number).toLong())
}
