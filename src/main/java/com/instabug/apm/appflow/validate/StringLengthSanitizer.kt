/*
 * Trims a flow name and cuts it to its first 150 characters, logging the trimmed full name when a
 * cut happens; null passes through unchanged.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.log.logFlowTruncated
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Sanitizer

internal class StringLengthSanitizer(private val logger: InternalLogger) : Sanitizer<String?> {
    override fun sanitize(item: String?): String? {
        return if (item == null) null
        else item.trim().let { trimmed ->
            if (trimmed.length <= MAX_NAME_LENGTH) trimmed
            else trimmed.substring(0, MAX_NAME_LENGTH).also {
                logger.logFlowTruncated(trimmed)
            }
        }
    }

    private companion object {
        private const val MAX_NAME_LENGTH = 150
    }
}
