/*
 * Turns app state changes into app flow use case calls on its executor. A background event runs
 * the background use case, and a foreground event may run the foreground use case with the current
 * and previous events. Use cases are fetched from their providers at each event and skipped when
 * null.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appStateDispacher.AppStateChange
import com.instabug.apm.appStateDispacher.AppStateListener
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.Provider
import com.instabug.library.core.eventbus.AppStateEvent
import java.util.concurrent.Executor

internal class AppFlowStateListener(
    private val foregroundUseCaseProvider: Provider<AppFlowUseCase?>,
    private val backgroundUseCaseProvider: Provider<AppFlowUseCase?>,
    private val executor: Executor
) : AppStateListener {

    override fun onStateChanged(events: AppStateChange) {
        executor.execute {
            processEvents(events)
        }
    }

    private fun processEvents(events: AppStateChange) {
        val currentState = events.event
        if (currentState != null) {
            when (currentState) {
                is AppStateEvent.BackgroundAppStateEvent -> {
                    backgroundUseCaseProvider.invoke()?.invoke(Unit)
                }
                is AppStateEvent.ForegroundAppStateEvent -> {
                    dispatchForegroundTransition(events.previousEvent, currentState)
                }
            }
        }
    }

    private fun dispatchForegroundTransition(
        previousEvent: AppStateEvent?,
        currentState: AppStateEvent.ForegroundAppStateEvent
    ) {
        // A foreground event that follows another foreground event is ignored. Only the first
        // event (previous null) or a return from background starts the foreground use case.
        if (previousEvent == null || previousEvent is AppStateEvent.BackgroundAppStateEvent) {
            foregroundUseCaseProvider.invoke()?.invoke(Pair(currentState, previousEvent))
        }
    }
}
