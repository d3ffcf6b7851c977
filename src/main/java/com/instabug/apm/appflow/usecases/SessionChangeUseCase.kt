package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.v3_session_data_readiness.ReadinessListener
import com.instabug.apm.v3_session_data_readiness.SessionReadyAction
import com.instabug.library.model.common.Session

/**
 * Usecase class responsible for handling changes to session ids.
 *
 * Invokes [handler] session id change handler and [readyAction] if [readiness] is met.
 *
 * implement [AppFlowUseCase] to allow execution of the [invoke] function
 *
 * @param handler defined to access the AppFlow Handler
 * @param configurationProvider defined to access the AppFlowConfigurations
 * @param readiness [ReadinessListener] checked before invoking [readyAction]
 * @param readyAction lambda/function expression to use as a [SessionReadyAction]
 */
class SessionChangeUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations,
    private val readiness: ReadinessListener?,
    private val readyAction: SessionReadyAction?
) : AppFlowUseCase {
    /**
     * A missing readiness listener counts as not ready, so readyAction never runs without one.
     */
    private fun isReadinessMet(): Boolean = readiness?.hasReadySessions() ?: false
    private fun invokeReadyAction() = readyAction?.takeIf { isReadinessMet() }?.invoke()

    /**
     * This function is called when session ids change.
     * Ideally, [invoke] should consume its own argument [params]
     * [invoke] classes must override [FunctionN.invoke] and execute the functionality when this function is called
     *
     * Note: if an invoke class needs two arguments, don't use (arg1, arg2)
     * Send a [Pair] instead, using 'to' keyword,
     * then deconstruct using [component1] & [component2] in the actual use case implementation
     *
     * e.g. `Pair(amount, currency) to someInvokeObject()`
     *
     * @param params [Pair] of the current session and a nullable second session
     */
    fun execute(params: Pair<Session, Session?>) {
        // Nothing runs while the feature is disabled.
        params
            .takeIf { configurationProvider.enabled }
            ?.apply {
                val currentSessionId = first.id
                val previousSessionId = second?.id

                // The new session is handled before the ids are updated, and readyAction runs last
                // so it sees both changes. A null second session passes a null previous id.
                handler.handleNewSession(currentSessionId)
                handler.updateSessionId(currentSessionId, previousSessionId)
                invokeReadyAction()
            }
    }

    override fun invoke(params: Any?) {
        execute(params as Pair<Session, Session?>)
    }
}
