/*
 * Traces each native Activity as a UI trace keyed by its resolved screen name plus its hash code.
 * Pre-create and create callbacks store timing values under that key, resume opens the trace in
 * the repository with the device state at that moment, and pause ends it and logs the ended model.
 * Every callback is posted to the executor and wrapped in runCatching, so errors are logged and
 * never reach the caller. When a new session starts, its id is attached to traces through the
 * repository.
 */
package com.instabug.apm.uitrace.handler

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.handler.session.SessionObserverRegistry
import com.instabug.apm.handler.session.SessionStartListener
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.ActivityNameResolver
import com.instabug.apm.uitrace.util.UiTraceUtils
import com.instabug.apm.uitrace.util.createEndParams
import com.instabug.apm.util.InternalLoggerUtils
import com.instabug.apm.util.device.ActivityDeviceStateProvider
import com.instabug.apm.util.view.ViewUtils
import com.instabug.library.model.common.Session
import java.util.concurrent.Executor

internal class NativeUiTraceHandler(
    private val executor: Executor,
    private val uiTraceRepo: UiTraceRepository,
    private val configurationProvider: ApmConfiguration,
    private val logger: InternalLogger,
    private val deviceStateProvider: ActivityDeviceStateProvider
) : ActivityCallbacks, SessionStartListener {

    override fun onNewSessionStarted(runningSession: Session, previousSession: Session?) {
        executor.execute {
            runCatching {
                // The UI trace flag is read when the task runs on the executor, not when the
                // callback fires, so a flag change in between decides the outcome.
                if (configurationProvider.isUiTraceEnabled) {
                    uiTraceRepo.attachSessionId(runningSession.id);
                }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling native ui traces on new session start",
                    it
                )
            }
        }
    }

    /**
     * used only as the trace key
     *
     */
    private fun buildTraceName(activity: Activity) = ActivityNameResolver.getScreenName(activity) + "-" + activity.hashCode()


    /**
     * This gate is applied by every lifecycle callback, so an excluded Activity or disabled UI
     * tracing stores no created times, starts no trace and ends none. The key it guards is, for
     * example, "Main-12345" for screen name "Main" and hashCode 12345, so two live instances of
     * one Activity class get separate traces.
     */
    private fun shouldTrace(activity: Activity) =
        !ViewUtils.isExcludedActivity(activity) && configurationProvider.isUiTraceEnabled

    private fun buildTraceModel(
        traceId: Long,
        timeMetricCapture: EventTimeMetricCapture,
        activity: Activity
    ): UiTraceInitParams {
        // The start model receives both the capture's timeStampMicro and its microTime, while the
        // end params in onActivityPaused are built from microTime only.
        val startMicro = timeMetricCapture.timeStampMicro
        val microTime = timeMetricCapture.microTime

        val batteryLevel = deviceStateProvider.getBatteryLevel(activity)
        val isPowerSaveModeEnabled = deviceStateProvider.isPowerSaveModeEnabled(activity)
        val screenOrientation = deviceStateProvider.getScreenOrientation(activity)
        val screenName = ActivityNameResolver.getScreenName(activity)
        // A null title becomes an empty string, so the model always gets a non-null title.
        val activityTitle = activity.title?.toString() ?: ""

        return UiTraceInitParams(
            traceId, startMicro, microTime, batteryLevel, isPowerSaveModeEnabled,
            screenOrientation, screenName, activityTitle, false
        )
    }

    override fun unregisterSessionObserver() {
        runCatching {
            SessionObserverRegistry.unregister(this)
        }.onFailure {
            InternalLoggerUtils.logError(
                logger,
                "error while unregistering native ui trace handler as SessionObserver",
                it
            )
        }
    }

    /**
     * Registration errors are caught and logged rather than thrown, so a registry failure cannot
     * break the caller's setup path; unregistering behaves the same way.
     */
    override fun registerSessionObserver() {
        runCatching {
            SessionObserverRegistry.register(this)
        }.onFailure {
            InternalLoggerUtils.logError(
                logger,
                "error while registering native ui trace handler as SessionObserver",
                it
            )
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            runCatching {
                activity.takeIf { shouldTrace(activity) }?.let {
                    // The same key built at resume is rebuilt here from the same Activity
                    // instance, which is how the end matches the trace started for it. The screen
                    // name is logged as stopped only when endTrace returns a model.
                    uiTraceRepo.endTrace(
                        buildTraceName(it),
                        createEndParams(activity, deviceStateProvider, timeMetric.microTime)
                    )?.let { model ->
                        UiTraceUtils.logTraceStopped(
                            logger,
                            ActivityNameResolver.getScreenName(activity),
                            model
                        )
                    }
                }
            }.onFailure {
                // The failure message calls the name resolver again, outside the runCatching
                // block.
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling ui trace for ${ActivityNameResolver.getScreenName(activity)} at onActivityPaused",
                    it
                )
            }
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        createdTimeMetricMicros: Long
    ) {
        executor.execute {
            runCatching {
                // prepare onCreate callback value which will be used later when agent received onResumed callback.
                activity.takeIf { shouldTrace(it) }?.let {
                    // The created time is stored under the trace key before the trace itself
                    // exists. The initTrace call in onActivityResumed uses the same key, so it can
                    // join up with this value.
                    uiTraceRepo.setCreatedMicros(buildTraceName(it), createdTimeMetricMicros)
                }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling ui trace for ${ActivityNameResolver.getScreenName(activity)} at onActivityCreated",
                    it
                )
            }
        }
    }

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        preCreatedTimeMetricMicros: Long
    ) {
        executor.execute {
            runCatching {
                // prepare onPreCreate callback value which will be used later when agent received onResumed callback.
                activity.takeIf { shouldTrace(it) }?.let {
                    // The pre-created time is stored under the same key as the created time and
                    // the later trace, so initTrace at resume can join all three values.
                    uiTraceRepo.setPreCreatedMicros(buildTraceName(it), preCreatedTimeMetricMicros)
                }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling ui trace for ${ActivityNameResolver.getScreenName(activity)} at onActivityPreCreated",
                    it
                )
            }
        }
    }

    override fun onActivityResumed(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        traceId: Long
    ) {
        executor.execute {
            runCatching {
                // initTrace runs on every resume of a traced Activity, and traceId comes from the
                // caller, so each resume starts a fresh trace under the instance's key; the log
                // uses the plain screen name, not the key.
                activity.takeIf { shouldTrace(it) }?.let {
                    // put a new value in cache
                    uiTraceRepo.initTrace(
                        buildTraceName(it),
                        buildTraceModel(traceId, timeMetric, it)
                    )
                    UiTraceUtils.logTraceStarted(logger, ActivityNameResolver.getScreenName(it))
                }
            }.onFailure {
                InternalLoggerUtils.logError(
                    logger,
                    "error while handling ui trace for ${ActivityNameResolver.getScreenName(activity)} at onActivityResumed",
                    it
                )
            }
        }
    }
}
