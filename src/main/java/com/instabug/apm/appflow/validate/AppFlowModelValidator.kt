/*
 * Decides whether an app-flow attribute may be used. The name goes to the injected validator, then
 * the key must be present and within 30 characters, then a non-null value must be non-blank and
 * within 60 characters. Checks stop at the first failure, and each failing check logs its own
 * reason.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logAttributeKeyTooLong
import com.instabug.apm.appflow.log.logAttributeValueTooLong
import com.instabug.apm.appflow.log.logEmptyAttributeValue
import com.instabug.apm.appflow.log.logNullAttributeKey
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class AppFlowModelValidator(
    private val appFlowNameValidator: Validator<String?>,
    private val logger: InternalLogger,
) : Validator<AppFlowAttribute> {
    override fun validate(item: AppFlowAttribute): Boolean {
        return appFlowNameValidator.validate(item.name) && isKeyPresent(item) && isValueValid(item)
    }

    private fun isKeyPresent(item: AppFlowAttribute): Boolean {
        val key = item.key
        // A blank key such as "   " is treated like null and logged as a null key.
        return if (key == null || key.trim().isEmpty()) {
            logger.logNullAttributeKey(item.name)
            false
        } else {
            // The length limit is checked on the untrimmed key, so surrounding spaces count toward
            // the 30 characters.
            isKeyWithinLimit(item.name, key)
        }
    }

    private fun isValueValid(
        item: AppFlowAttribute,
    ): Boolean {
        // A null value passes. A non-null value is trimmed before both checks, so "  " fails as
        // empty.
        val value = item.value?.trim() ?: return true
        return isValueNotEmpty(item.name, item.key, value) && isValueWithinLimit(item.name, item.key, value)
    }

    private fun isKeyWithinLimit(name: String?, key: String): Boolean {
        return (key.length <= KEY_MAX_LENGTH).also { isValid ->
            if (!isValid) {
                logger.logAttributeKeyTooLong(name, key)
            }
        }
    }

    private fun isValueWithinLimit(name: String?, key: String?, value: String): Boolean {
        return (value.length <= VALUE_MAX_LENGTH).also { isValid ->
            if (!isValid) {
                logger.logAttributeValueTooLong(name, key)
            }
        }
    }

    private fun isValueNotEmpty(name: String?, key: String?, value: String): Boolean {
        return (value.isNotEmpty()).also { isValid ->
            if(!isValid) {
                logger.logEmptyAttributeValue(name, key)
            }
        }
    }

    private companion object {
        private const val KEY_MAX_LENGTH = 30
        private const val VALUE_MAX_LENGTH = 60
    }
}
