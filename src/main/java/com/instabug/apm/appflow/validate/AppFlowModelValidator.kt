package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logAttributeKeyTooLong
import com.instabug.apm.appflow.log.logAttributeValueTooLong
import com.instabug.apm.appflow.log.logEmptyAttributeValue
import com.instabug.apm.appflow.log.logNullAttributeKey
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class AppFlowModelValidator(
    private val appFLowNameValidator: Validator<String?>,
    private val logger: InternalLogger,
) : Validator<AppFlowAttribute> {
    override fun validate(item: AppFlowAttribute): Boolean {
        // Checks run in order and stop at the first failure, so at most one problem is logged per
        // attribute.
        return appFLowNameValidator.validate(item.name) && isKeyPresent(item) && isValueValid(item)
    }

    private fun isKeyPresent(item: AppFlowAttribute): Boolean {
        val title = item.key
        // A blank key such as "   " counts as missing and is logged as a null key.
        return if (title == null || title.trim().isEmpty()) {
            logger.logNullAttributeKey(item.name)
            false
        } else {
            isTitleWithinLimit(item.name, title)
        }
    }

    private fun isValueValid(
        item: AppFlowAttribute,
    ): Boolean {
        // A null value is allowed and passes; only a present value must be non-blank and within
        // the limit.
        val value = item.value?.trim() ?: return true
        return isValueNotEmpty(item.name, item.key, value) && isValueWithinLimit(item.name, item.key, value)
    }

    private fun isTitleWithinLimit(name: String?, title: String): Boolean {
        // The limit counts the untrimmed key, so surrounding spaces count toward the 30
        // characters.
        return (title.length <= KEY_MAX_LENGTH).also { isValid ->
            if (!isValid) {
                logger.logAttributeKeyTooLong(name, title)
            }
        }
    }

    /**
     * Measures the trimmed value: 60 characters pass, 61 fail.
     */
    private fun isValueWithinLimit(name: String?, title: String?, value: String): Boolean {
        return (value.length <= VALUE_MAX_LENGTH).also { isValid ->
            if (!isValid) {
                logger.logAttributeValueTooLong(name, title)
            }
        }
    }

    private fun isValueNotEmpty(name: String?, title: String?, value: String): Boolean {
        return (value.isNotEmpty()).also { isvalid ->
            if(!isvalid) {
                logger.logEmptyAttributeValue(name, title)
            }
        }
    }

    private companion object {
        private const val KEY_MAX_LENGTH = 30
        private const val VALUE_MAX_LENGTH = 60
    }
}
