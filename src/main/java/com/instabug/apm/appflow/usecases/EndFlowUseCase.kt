package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logNoFlowToEnd
import com.instabug.apm.appflow.validate.EventSanitizer
import com.instabug.apm.appflow.validate.EventValidator
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmEvent
import com.instabug.apm.model.EventNormalizer
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

/**
 * Usecase class responsible for ending an App Flow.
 * implement [AppFlowUseCase] to allow execution of the [invoke] function
 *
 * @param handler defined to access the AppFlow Handler
 */
class EndFlowUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val flowNameValidator: Validator<String?>,
    private val flowNameSanitizer: Sanitizer<String?>,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase
) : AppFlowUseCase {
    private fun isConfigValid(): Boolean {
        // Configuration is checked with Unit because it has no event input.
        return configurationsValidator.validate(Unit)
    }

    /**
     * A null name logs nothing.
     */
    private fun logNoFlow(flowName: String?) {
        flowName?.let { logger.logNoFlowToEnd(it) }
    }

    private fun endFlow(event: ApmEvent): Boolean? {
        // By this point event.value must be a String, or the cast throws; the end time is the
        // event's monotonic µs.
        return handler.endFlow(event.value as String, event.timeCapture.microTime)
    }

    /**
     * Only a true result skips ending the flow; false and null both let it be ended.
     */
    private fun refreshAndLogFlow(event: ApmEvent, rawName: String?): Boolean {
        // A flow refreshed as a new background flow is not ended. Its name is logged as having no
        // flow to end, and the caller stops there.
        val newBackgroundFlow = refreshBackgroundFlowUseCase.invoke(event.timeCapture.timeStampMillis) == true
        if (newBackgroundFlow) logNoFlow(rawName)
        return newBackgroundFlow
    }

    /**
     * Ends the flow named by the given event and logs when there is no flow to end.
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
        // The steps run in order: config check, name validation, sanitising, normalising,
        // background refresh, then ending the flow. Any null along the way stops the chain
        // silently.
        takeIf { isConfigValid() }
            ?.let { params.takeIf { EventValidator.validate(flowNameValidator, it) } }
            ?.let { EventSanitizer.sanitize(flowNameSanitizer, it) }
            ?.let { EventNormalizer.normalize(it) }
            ?.takeUnless { refreshAndLogFlow(it, params.value as String?) }
            ?.apply {
                // Only an explicit false result from endFlow logs "no flow". A null result logs
                // nothing.
                endFlow(this)?.takeIf { it == false }
                    ?.run {
                        (params.value as String?)?.run {
                            // Logs the raw name from params, before sanitising, not the name that
                            // was looked up.
                            logNoFlow(this)
                        }
                    }
            }
    }

    override fun invoke(params: Any?) {
        // A null params, or one that isn't an ApmEvent, makes the cast throw.
        execute(params as ApmEvent)
    }
}
