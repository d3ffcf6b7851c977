/*
 * Reacts to a session start by running the app flow new-session use case, with the running and
 * previous sessions, on an executor. The executor and the use case are fetched from their
 * providers on each call, and nothing runs when the use case is null.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionStartListener
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class AppFlowSessionStartListener(
    private val executorProvider: Provider<Executor>,
    private val appFlowNewSessionUseCaseProvider: Provider<AppFlowUseCase?>
) : SessionStartListener {

    override fun onNewSessionStarted(runningSession: Session, previousSession: Session?) {
        executorProvider.invoke().execute {
            runNewSessionUseCase(runningSession, previousSession)
        }
    }

    private fun runNewSessionUseCase(runningSession: Session, previousSession: Session?) {
        appFlowNewSessionUseCaseProvider.invoke()?.invoke(Pair(runningSession, previousSession))
    }
}
