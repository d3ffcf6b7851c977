/*
 * Rejects a flow name that is null, empty or only whitespace, and logs an empty-name message; for
 * example " " trims to empty and fails.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logEmptyFlowName
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class NotEmptyValidator(private val logger: InternalLogger) : Validator<String?> {
    override fun validate(item: String?): Boolean {
        return (!item?.trim().isNullOrEmpty())
            .also { isValid -> logIfInvalid(isValid) }
    }

    private fun logIfInvalid(isValid: Boolean) {
        if (!isValid)
            logger.logEmptyFlowName()
    }
}
