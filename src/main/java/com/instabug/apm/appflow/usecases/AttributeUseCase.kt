package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.log.logMaxAttributesReached
import com.instabug.apm.appflow.log.logNoFlowForAttribute
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.ApmEvent
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

/**
 * Usecase class responsible for handling flow attributes inside of [AppFlowHandler].
 * implement [AppFlowUseCase] to allow execution of the [invoke] function
 *
 * @property handler AppFlow Handler
 * @property logger allows logging of warnings and errors to the user
 * @property configurationsValidator checks if feature configs are valid
 * @property appFlowConfigurations contains values set in the feature configs
 * @property attributeValidator validates the attribute carried by the [ApmEvent]
 * @property attributeSanitizer sanitizes the attribute carried by the [ApmEvent]
 */
class AttributeUseCase(
    private val handler: AppFlowHandler,
    private val logger: InternalLogger,
    private val configurationsValidator: Validator<Unit>,
    private val attributeValidator: Validator<AppFlowAttribute>,
    private val attributeSanitizer: Sanitizer<AppFlowAttribute>,
    private val appFlowConfigurations: AppFlowConfigurations,
    private val refreshBackgroundFlowUseCase: AppFlowUseCase,
) : AppFlowUseCase {

    private fun isConfigValid() = configurationsValidator.validate(Unit)

    private fun logMaxAttributes(attribute: AppFlowAttribute, maxAttributesCount: Int) {
        logger.logMaxAttributesReached(
            attribute.name, attribute.key, maxAttributesCount
        )
    }

    private fun logNoFlow(name: String?) {
        name?.run {
            logger.logNoFlowForAttribute(this)
        }
    }

    private fun checkAttributeLimit(
        attribute: AppFlowAttribute, name: String, key: String, value: String
    ): Int? = handler
        .getAttributesCount(name)
        ?.also {
            attribute.apply {
                val previousAttributesCount = it
                val maxAttributesCount = appFlowConfigurations.attributesStoreLimit
                // A new attribute is added only while the count is below the limit. For example,
                // with a maximum of 5, counts 0 to 4 allow adding and 5 logs the limit.
                if (previousAttributesCount < maxAttributesCount) {
                    addAttribute(
                        name = this.name,
                        flowName = name, key = key, value = value
                    )
                } else logMaxAttributes(this, maxAttributesCount)
            }
        }

    private fun removeAttribute(attributeName: String, flowName: String): Boolean? =
        handler.removeAttribute(attributeName, flowName)

    private fun updateOrAddAttribute(
        flowName: String, key: String, value: String, attribute: AppFlowAttribute
    ): Int? = handler
        .updateAttribute(flowName, key, value)
        ?.takeIf { !it }?.run {
            checkAttributeLimit(attribute = attribute, name = flowName, key = key, value = value)
        }

    private fun addAttribute(name: String?, flowName: String, key: String, value: String) {
        handler
            .addAttribute(flowName = flowName, key = key, value = value)
            ?.takeIf { !it }
            ?.run { logNoFlow(name) }
    }

    private fun applyAttributeChange(attribute: AppFlowAttribute, appFlowAttribute: AppFlowAttribute) {
        appFlowAttribute.run {
            when {
                // With name, key and value all present, the attribute is updated or added. Without
                // a value it is removed. Any other combination does nothing.
                name != null && key != null && value != null -> {
                    updateOrAddAttribute(
                        flowName = name, key = key, value = value, attribute = attribute
                    )
                }

                name != null && key != null -> removeAttribute(
                    attributeName = key, flowName = name
                )

                else -> null
            }
        }
    }

    private fun refreshAndLog(event: ApmEvent): Boolean {
        val newBackgroundFlow = refreshBackgroundFlowUseCase.invoke(event.timeCapture.timeStampMillis) == true
        // This assumes the event value is an AppFlowAttribute; any other type throws here.
        if (newBackgroundFlow) logNoFlow((event.value as AppFlowAttribute).name)
        return newBackgroundFlow
    }

    /**
     * This function is called when
     * - a new attribute needs to be added to a flow
     * - an existing attribute is modified
     * - independent of either action, it checks the number of attributes
     *   and will notify the developer if it exceeds the maximum number of attributes
     *
     * @param params [ApmEvent]
     * containing attribute given by the developer
     */
    fun execute(params: ApmEvent) {
        // The raw value is validated, sanitised, and then paired with the sanitised copy. A
        // background refresh aborts the whole change.
        params
            .takeIf { isConfigValid() }
            ?.takeIf { attributeValidator.validate(params.value as AppFlowAttribute) }
            ?.let { attributeSanitizer.sanitize(params.value as AppFlowAttribute) }
            ?.let { params.value to it }
            ?.takeUnless { refreshAndLog(params) }
            ?.apply { applyAttributeChange(first as AppFlowAttribute, second) }
    }

    override fun invoke(params: Any?) {
        execute(params as ApmEvent)
    }
}
