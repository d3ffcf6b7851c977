package com.instabug.apm.uitrace.handler

import android.app.Activity
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.handler.session.SessionObserverRegistry
import com.instabug.apm.handler.session.SessionStartListener
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.UiTraceUtils
import com.instabug.apm.uitrace.util.createEndParams
import com.instabug.apm.util.InternalLoggerUtils
import com.instabug.apm.util.device.ActivityDeviceStateProvider
import com.instabug.apm.util.view.ViewUtils
import com.instabug.library.model.common.Session
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

/**
 * Tracks one screen at a time from names reported by a cross-platform layer rather than from
 * activity lifecycle. All trace work runs on the executor, which is where lastTracedScreen is read
 * and written.
 */
internal class CrossPlatformUiTraceHandler(
    private val trackingDelegate: InstabugInternalTrackingDelegate,
    private val executor: Executor,
    private val configurationProvider: ApmConfiguration,
    private val uiTraceRepo: UiTraceRepository,
    private val logger: InternalLogger,
    private val deviceStateProvider: ActivityDeviceStateProvider
) : ActivityCallbacks, SessionStartListener {

    /**
     * Blank means no screen has been traced yet. Only a screen name that passed isScreenNameValid
     * is ever stored here.
     */
    private var lastTracedScreen: String = ""

    /**
     * A blank name is rejected even while UI tracing is enabled.
     */
    private fun isScreenNameValid(name: String): Boolean =
        name.isNotBlank() && configurationProvider.isUiTraceEnabled

    override fun unregisterSessionObserver() {
        runCatching {
            SessionObserverRegistry.unregister(this)
        }.onFailure {
            InternalLoggerUtils.logError(
                logger,
                "error while unregistering cp ui trace handler as SessionObserver",
                it
            )
        }
    }

    override fun registerSessionObserver() {
        runCatching {
            SessionObserverRegistry.register(this)
        }.onFailure {
            InternalLoggerUtils.logError(
                logger,
                "error while registering cp ui trace handler as SessionObserver",
                it
            )
        }
    }

    override fun onNewSessionStarted(runningSession: Session, previousSession: Session?) {
        executor.execute {
            runCatching {
                if (configurationProvider.isUiTraceEnabled) {
                    // Runs only when UI tracing is enabled. Any failure is logged, not rethrown,
                    // so the executor task never throws.
                    uiTraceRepo.attachSessionId(runningSession.id);
                }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling cp ui traces on new session start",
                    it
                )
            }
        }
    }

    /**
     * Called when a screen is created/changed.
     *
     */
    fun onScreenChanged(screenName: String?, timeStampMicros: Long, traceId: Long) {
        // Handling is moved to the executor so that lastTracedScreen is changed on the same thread
        // as the pause handler.
        executor.execute {
            handleScreenChanged(screenName, timeStampMicros, traceId)
        }
    }

    /** Called when a screen ends: on the executor, stops its trace if it is the one traced. */
    fun onScreenEnded(screenName: String?, timeStampMicros: Long) {
        executor.execute {
            runCatching {
                if (screenName != null && screenName == lastTracedScreen) stopTrace(timeStampMicros)
            }.onFailure {
                InternalLoggerUtils.logError(logger, "Error while handling cp screen end of $screenName", it)
            }
        }
    }

    /**
     * handling the screen change, if it is not a valid screen name, or UI trace feature is disabled
     * we will not do anything,
     * otherwise if there is a last screen trace, we replace this trace with this new screen
     * if there is no last screen trace, we will just start tracing it.
     *
     */
    fun handleScreenChanged(capturedScreenName: String?, timeStampMicros: Long, traceId: Long) {
        runCatching {
            // if it is not a compatible screen, we will skip this screen
            if (capturedScreenName != null && isScreenNameValid(capturedScreenName)) {
                // The first valid screen only starts a trace. Each later screen first stops the
                // previous one.
                if (lastTracedScreen.isBlank()) {
                    startTrace(capturedScreenName, timeStampMicros, traceId)
                } else {
                    replaceTrace(capturedScreenName, timeStampMicros, traceId)
                }

                // This is updated even when startTrace saved nothing because the activity was null
                // or excluded. The next screen then still tries to stop this name.
                lastTracedScreen = capturedScreenName
            }
        }.onFailure {
            InternalLoggerUtils.logError(
                logger, "Error while handling cp screen changed while starting ui trace for $capturedScreenName", it
            )
        }
    }

    /**
     * called if there is a last traced screen, and we need to replace it
     * by the new screen
     *
     */
    private fun replaceTrace(
        currentScreenName: String,
        timeStampMicros: Long,
        traceId: Long
    ) {
        // Stop comes before start, and both use the same timestamp. The old trace therefore ends
        // exactly where the new one begins.
        stopTrace(timeStampMicros)
        startTrace(currentScreenName, timeStampMicros, traceId)
    }

    /**
     * starting a new trace for the captured screen, if the current activity is null
     * or can not be traced, we will not do anything
     *
     */
    private fun startTrace(capturedScreenName: String, timeStampMicros: Long, traceId: Long) {
        var activity: Activity? = trackingDelegate.currentActivity

        // A null activity is only logged. The takeUnless and let below then skip the save.
        if (activity == null) {
            logger.warn("Can not trace the current screen because Activity is null")
        }

        // An excluded activity becomes null here, so nothing is saved for it.
        activity = activity?.takeUnless { ViewUtils.isExcludedActivity(it) }

        activity?.let {
            uiTraceRepo.initTrace(
                capturedScreenName,
                createTraceModel(traceId, timeStampMicros, it, capturedScreenName)
            )
            UiTraceUtils.logTraceStarted(
                logger,
                capturedScreenName
            );
        }
    }

    /**
     * stops tracing the last traced screen, if the current activity is null
     * or can not be traced, we will not do anything.
     *
     */
    private fun stopTrace(timeStampMicros: Long) {
        var activity: Activity? = trackingDelegate.currentActivity
        if (activity == null) {
            logger.warn("Can not stop tracing the current screen because Activity is null")
        }

        // Excluded or null activities skip the stop, which leaves the previous trace unstopped.
        activity = activity?.takeUnless { ViewUtils.isExcludedActivity(it) }
        activity?.let {
            stopUiTrace(lastTracedScreen, it, timeStampMicros);
        }

    }

    private fun createTraceModel(
        traceId: Long,
        timeStampMicros: Long,
        activity: Activity,
        screenName: String
    ): UiTraceInitParams {
        val batteryLevel = deviceStateProvider.getBatteryLevel(activity)
        val isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity)
        val screenOrientation = deviceStateProvider.getScreenOrientation(activity)

        // The same timestamp is passed for both time fields, and the screen name is passed for
        // both name fields.
        return UiTraceInitParams(
            traceId,
            timeStampMicros, timeStampMicros, batteryLevel, isPowerSaveModeEnabled, screenOrientation,
            screenName, screenName, false
        )
    }

    /**
     * Stops the current trace on pause only when there is a valid last screen and the paused
     * activity is not excluded. lastTracedScreen is not cleared here, so the next screen change
     * goes through replaceTrace.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                (lastTracedScreen.takeIf { isScreenNameValid(it) }
                    // in case an activity is not immediately replaced by another one (e.g. when android.intent.action.MAIN
                    // activity launches in the app and when closing an Activity)
                    // also stop tracing if the Activity should not be traced for other reasons
                    ?.takeUnless { ViewUtils.isExcludedActivity(activity) })?.let {
                        // The trace is stopped at the pause event's timestamp. A later
                        // replaceTrace saves another stop for the same name.
                        stopUiTrace(it, activity, timeMetric.timeStampMicro)
                    }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger, "error while handling cp ui trace $lastTracedScreen at onActivityPaused", it
                )
            }
        }
    }

    private fun stopUiTrace(screenName: String, activity: Activity, timeStampMicros: Long) {
        // The ended model is logged as stopped only when endTrace returns a non-null value.
        uiTraceRepo.endTrace(
            screenName,
            createEndParams(activity, deviceStateProvider, timeStampMicros)
        )?.let {
            UiTraceUtils.logTraceStopped(
                logger,
                screenName,
                it
            )
        }
    }
}
