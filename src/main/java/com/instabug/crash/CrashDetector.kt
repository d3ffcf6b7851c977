package com.instabug.crash

import android.content.Context
import com.instabug.commons.LifecycleListener
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.Incident
import com.instabug.crash.di.CrashLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import java.util.concurrent.TimeUnit

/**
 * Reports the app's uncaught exceptions as crashes, then hands them to the handler that was there
 * before; follows the crash configurations of the features response.
 */
internal class CrashDetector : LifecycleListener {
    /**
     * Built once per detector and fed by onCoreEvent.
     */
    private val configurations = CrashLocator.createConfigurations()

    /**
     * The handler found here is kept and called after each report.
     */
    override fun onInit(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A second onInit does not wrap the handler again.
        if (previous !is CrashHandler) Thread.setDefaultUncaughtExceptionHandler(CrashHandler(previous))
    }

    override fun onStart(context: Context) {}

    override fun onWake() {}

    override fun onSleep() {}

    override fun onDestroy() {}

    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        // Only a features response changes the crash configurations.
        if (sdkCoreEvent is IBGSdkCoreEvent.FeaturesFetched) configurations.onResponse(sdkCoreEvent.response)
    }

    private class CrashHandler(private val previous: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        /**
         * runCatching means a failed or timed-out report is only logged, and the previous handler
         * still runs.
         */
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            runCatching {
                // The process ends after the previous handler, so the report is waited for here.
                if (CrashLocator.getCrashConfigurations().isCrashReportingEnabled()) {
                    // Waits at most 3 seconds. When there is no app, send returns null and nothing
                    // is waited for. A timeout throws, and the throw is caught above.
                    CrashReporting.send(Incident.Type.FatalCrash, CrashReporting.errorOf(throwable))?.get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                }
            }.runOrReportError("Couldn't report the crash")
            // With no previous handler, nothing more happens here.
            previous?.uncaughtException(thread, throwable)
        }
    }

    private companion object {
        /**
         * How long a fatal crash holds up the exiting thread.
         */
        const val SEND_TIMEOUT_SECONDS = 3L
    }
}
