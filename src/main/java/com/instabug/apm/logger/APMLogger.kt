package com.instabug.apm.logger

import com.instabug.library.util.InstabugSDKLogger

/** Log lines of the APM module. */
object APMLogger {
    private const val TAG = "IBG-APM"

    /** A line about the SDK's own workings. */
    @JvmStatic
    fun logSDKProtected(message: String) = InstabugSDKLogger.v(TAG, message)

    /**
     * An error line under the IBG-APM tag.
     */
    @JvmStatic
    fun e(message: String) = InstabugSDKLogger.e(TAG, message)

    /**
     * Despite its name, writes at debug level.
     */
    @JvmStatic
    fun i(message: String) = InstabugSDKLogger.d(TAG, message)
}
