/*
 * Logs failures raised on the ordered executor and reports most of them as non-fatal diagnostics,
 * naming the executor by the current thread's name. An interruption is only logged as a plain
 * message. An execution error, an out-of-memory error or any other throwable is logged as an error
 * and sent to diagnostics with the same text.
 */
package com.instabug.apm.common.concurrent

import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ExecutionException

internal object ExecutorErrorHandler {
    fun reportError(e: Throwable) {
        handleError(e)
    }

    private fun handleError(e: Throwable) {
        val logger: InternalLogger = ApmDependencies.getApmLogger()
        // The message of an ExecutionException or other throwable goes into the text; an OOM gets
        // a fixed text.
        when (e) {
            is InterruptedException -> logger.logMessage("${describeExecutor()} has been interrupted")
            is ExecutionException -> logAndReport(logger, "${describeExecutor()} encountered execution error: ${e.message}", e)
            is OutOfMemoryError -> logAndReport(logger, "${describeExecutor()} encountered an OOM error", e)
            else -> logAndReport(logger, "${describeExecutor()} encountered an error ${e.message}", e)
        }
    }

    private fun describeExecutor(): String = "ordered executor(${Thread.currentThread().name})"


    private fun logAndReport(logger: InternalLogger, message: String, e: Throwable) {
        logger.logError(message, e)
        IBGDiagnostics.reportNonFatal(e, message)
    }
}
