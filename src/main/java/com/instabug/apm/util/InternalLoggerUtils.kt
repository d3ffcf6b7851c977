/*
 * Lets Java code log an error through the logger with a static call.
 */
package com.instabug.apm.util

import com.instabug.apm.logger.internal.InternalLogger

object InternalLoggerUtils {
    @JvmStatic
    fun logError(logger: InternalLogger, message: String, throwable: Throwable) = logger.logError(message, throwable)
}
