package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logFlowAlreadyStarted
import com.instabug.apm.appflow.validate.EventSanitizer
import com.instabug.apm.appflow.validate.EventValidator
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmEvent
import com.instabug.apm.model.EventNormalizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator
import com.instabug.library.core.eventbus.AppStateEvent

/**
 * Usecase class responsible for starting an App Flow.
 * implement [AppFlowUseCase] to allow execution of the [invoke] function
 *
 * @param handler defined to access the AppFlow Handler
 * @param logger defined to have a logger instance
 * @param configurationsValidator checks if feature configs are valid
 * @param flowNameValidator Validator used with the flow name of the event
 * @param flowNameSanitizer Sanitizer used with the flow name of the event
 * @param appStateProvider Provider used for getting the AppState instance
 */
class StartFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<String?>,
    private val flowNameSanitizer: Sanitizer<String?>,
    private val appStateProvider: Provider<AppStateEvent?>,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase
) : AppFlowUseCase {
    /**
     * Ends a running flow with the same name before a new one starts. It logs only when
     * endFlowIfExists returns true; null or false logs nothing.
     */
    private fun abandonRunningFlow(event: ApmEvent) {
        // The value must be a non-null String by now, or the cast throws.
        val flowName = event.value as String
        handler
            .endFlowIfExists(flowName, 2)
            ?.takeIf { it }
            ?.run {
                logger.logFlowAlreadyStarted(flowName)
            }
    }

    /**
     * The handler's result is returned, but execute does not use it.
     */
    private fun startFlow(event: ApmEvent): Boolean? {
        return handler.startFlow(
            name = event.value as String,
            startTimestamp = event.timeCapture.timeStampMicro,
            startTimeMicro = event.timeCapture.microTime,
            inBackground = isAppInBackground(appStateProvider)
        )
    }

    private fun isAppInBackground(appStateProvider: Provider<AppStateEvent?>): Boolean {
        // A missing app state is treated as background.
        return appStateProvider.invoke()?.run { this is AppStateEvent.BackgroundAppStateEvent }
            ?: true
    }

    private fun isConfigValid(): Boolean {
        return configurationsValidator.validate(Unit)
    }

    /**
     * Starts the flow named by the given event after refreshing background flows.
     * Ideally, [invoke] should consume its own argument [params]
     * [invoke] classes must override [FunctionN.invoke] and execute the functionality when this function is called
     *
     * Note: if an invoke class needs two arguments, don't use (arg1, arg2)
     * Send a [Pair] instead, using 'to' keyword,
     * then deconstruct using [component1] & [component2] in the actual use case implementation
     *
     * e.g. `Pair(amount, currency) to someInvokeObject()`
     *
     * @param params [ApmEvent] holding the flow name
     */
    fun execute(params: ApmEvent) {
        // Config, validation, sanitising and normalising gate the start, and any null stops it
        // silently.
        takeIf { isConfigValid() }
            ?.let { params.takeIf { EventValidator.validate(flowNameValidator, it) } }
            ?.let { EventSanitizer.sanitize(flowNameSanitizer, it) }
            ?.let { EventNormalizer.normalize(it) }
            ?.run {
                // Background flows are refreshed before the old flow is ended and the new one
                // starts. Unlike the end and attribute paths, the refresh result never blocks the
                // start.
                refreshBackgroundFlowUseCase.invoke(timeCapture.timeStampMillis)
                // A same-named flow must be ended first, or it would still be running when
                // startFlow opens the new one.
                abandonRunningFlow(this)
                startFlow(this)
            }
    }

    /**
     * Any argument that is not an ApmEvent, null included, throws ClassCastException here.
     */
    override fun invoke(params: Any?) {
        execute(params as ApmEvent)
    }
}
