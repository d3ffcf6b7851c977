package com.instabug.library.util.threading

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

/** Logs a failure that the SDK caught so as not to break the host app. */
fun defensiveLog(throwable: Throwable) {
    // Logcat gets the stack trace; the log file gets only the throwable's text.
    InstabugSDKLogger.e("IBG-Core", "Caught: ${throwable.message}", throwable)
}

/** Reports that the SDK ran out of memory. */
fun reportOOM(throwable: Throwable) {
    IBGDiagnostics.reportNonFatal(throwable, "Out of memory: ${throwable.message}")
}
