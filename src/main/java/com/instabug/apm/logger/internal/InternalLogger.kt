package com.instabug.apm.logger.internal

import com.instabug.library.util.InstabugSDKLogger

/**
 * The APM module's logger. The level methods stand under the several names that the module's
 * files call them by: warnings for the app's developer (w, warn, logWarning), debug lines
 * (d, log, logDebug, logMessage, debug, i, info) and errors (e, error, logError).
 */
class InternalLogger {
    fun w(message: String) = InstabugSDKLogger.w(TAG, message)
    fun d(message: String) = InstabugSDKLogger.d(TAG, message)
    fun e(message: String) = InstabugSDKLogger.e(TAG, message)
    /**
     * Passes the throwable along with the message.
     */
    fun logError(message: String, throwable: Throwable) = InstabugSDKLogger.e(TAG, message, throwable)

    fun warn(message: String) = w(message)
    fun logWarning(message: String) = w(message)
    fun log(message: String) = d(message)
    fun logDebug(message: String) = d(message)
    fun logMessage(message: String) = d(message)
    fun debug(message: String) = d(message)
    /**
     * i and info write at debug level, like d.
     */
    fun i(message: String) = d(message)
    fun info(message: String) = d(message)
    /**
     * Same as e; the throwable is not logged here.
     */
    fun logError(message: String) = e(message)
    fun error(message: String, throwable: Throwable) = logError(message, throwable)

    private companion object {
        // The same tag as APMLogger, so both loggers' lines filter together.
        const val TAG = "IBG-APM"
    }
}
