package com.instabug.commons.logging

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

/**
 * Every crash-feature log line carries this tag.
 */
private const val TAG = "IBG-CR"

fun logVerbose(message: String) = InstabugSDKLogger.v(TAG, message)

fun logWarning(message: String) = InstabugSDKLogger.w(TAG, message)

fun logError(message: String, throwable: Throwable) = InstabugSDKLogger.e(TAG, message, throwable)

/**
 * The value, or [default] when this failed: the failure is logged with [message] and, with
 * [reportNonFatal], also reported as one of the SDK's non-fatals.
 */
fun <T> Result<T>.getOrReportError(default: T, message: String, reportNonFatal: Boolean = false): T =
    getOrElse { reportError(it, message, reportNonFatal); default }

/** Logs this result's failure, if any, with [message] and hands the result on. */
fun <T> Result<T>.runOrReportError(message: String): Result<T> =
    onFailure { reportError(it, message, false) }

/**
 * A non-fatal report goes to the SDK's own diagnostics and is logged by it. Otherwise the error is
 * only logged here.
 */
private fun reportError(throwable: Throwable, message: String, reportNonFatal: Boolean) {
    if (reportNonFatal) IBGDiagnostics.reportNonFatalAndLog(throwable, message, TAG)
    else logError(message, throwable)
}
