package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.early_crash.di.EarlyCrashServiceLocator

/**
 * Hands each uncaught exception to the early-crash syncer, when early capture is on, from the
 * SDK's start until the crash detectors are set up ([stop]); then to the handler there was before.
 */
internal object EarlyCrashHandler : Thread.UncaughtExceptionHandler {
    /**
     * Volatile because the crashing thread reads it without the lock that start takes.
     */
    @Volatile
    private var context: Context? = null
    private var previous: Thread.UncaughtExceptionHandler? = null
    /**
     * Guarded by the lock of start. A second start only refreshes the context, so this handler
     * never becomes its own previous one and never loops.
     */
    private var installed = false

    /** Called by the start with the app's [context]; the handler is installed once. */
    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        this.context = context
        if (installed) return
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        installed = true
    }

    /**
     * After this, crashes go straight to the previous handler. The handler itself stays installed.
     */
    fun stop() {
        context = null
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // With no context, before start or after stop, nothing is captured.
        context?.let { context ->
            runCatching {
                if (EarlyCrashServiceLocator.configurations().isEarlyCaptureEnabled()) {
                    EarlyCrashSyncer.Factory().create().handle(CrashDetailsParser(thread, throwable), context)
                }
            }.runOrReportError("Couldn't capture the early crash")
        }
        // Runs whether capture worked or failed, so the handler that was there before still sees
        // every crash.
        previous?.uncaughtException(thread, throwable)
    }
}
