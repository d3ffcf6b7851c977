/*
 * Records screen-loading timings for activities by turning lifecycle callbacks into calls on a
 * screen loading repo keyed by screen name. Each lifecycle callback only queues work on the
 * injected executor, and that work first checks the exclusion list and the screen-loading
 * configuration, then logs any error instead of throwing it. The create callbacks also store the
 * device elapsed time. On API levels below 29, the resumed callback also queues a main-thread task
 * that captures one more timestamp. The screen's code reports the end of loading directly through
 * reportEndScreenLoading, on the caller's thread.
 */
package com.instabug.apm.screenloading.handler

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.util.ActivityNameResolver
import com.instabug.apm.util.InternalLoggerUtils
import com.instabug.apm.util.view.ViewUtils
import com.instabug.library.BuildFieldsProvider
import java.util.concurrent.Executor

/**
 * The repo is written to from executor tasks and also from reportEndScreenLoading on the caller's
 * thread, so both paths share its state.
 */
class NativeScreenLoadingHandler(
    private val executor: Executor,
    private val mainThreadHandlerProvider: Provider<Handler>,
    private val configurationProvider: ApmConfiguration,
    private val nativeScreenLoadingRepo: ScreenLoadingRepo,
    private val logger: InternalLogger
) : ActivityCallbacks {

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) {
        // The timeMetric and deviceElapsedTime come from the caller, so any delay before the
        // executor runs this task does not change the recorded values.
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPreCreated"
            try {
                // The check runs inside the task, so the configuration is read when the task runs,
                // not when the callback fired.
                if (shouldTrackActivity(activity)) {
                    // Only the two create callbacks pass deviceElapsedTime to the repo; every
                    // later callback passes only its EventTimeMetricCapture.
                    nativeScreenLoadingRepo.recordPreCreateTime(
                        ActivityNameResolver.getScreenName(activity),
                        deviceElapsedTime
                    )
                    // The third argument is a fixed integer for each callback. It rises from 0
                    // here to 8 in onActivityPostResumed, following lifecycle order, so changing
                    // or reusing a value would record a timestamp under another callback's slot.
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        0
                    )
                }
            } catch (e: Throwable) {
                // Every Throwable is caught, including Errors, so a failing repo call or name
                // lookup is logged under this callback's tag and never reaches the executor
                // thread.
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityCreated"
            try {
                if (shouldTrackActivity(activity)) {
                    // This is the create counterpart of recordPreCreateTime and takes the same
                    // kind of elapsed-time value.
                    nativeScreenLoadingRepo.recordCreateTime(
                        ActivityNameResolver.getScreenName(activity),
                        deviceElapsedTime
                    )
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        1
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityPostCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPostCreated"
            try {
                if (shouldTrackActivity(activity)) {
                    // Post-created gets no elapsed time, so only its EventTimeMetricCapture is
                    // stored, under index 2.
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        2
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityPreStarted(
        activity: Activity,
        timeMetric: EventTimeMetricCapture
    ) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPreStarted"
            try {
                if (shouldTrackActivity(activity)) {
                    // The started-phase callbacks use indices 3, 4 and 5 in pre, main and post
                    // order.
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        3
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityStarted"
            try {
                if (shouldTrackActivity(activity)) {
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        4
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPostStarted"
            try {
                if (shouldTrackActivity(activity)) {
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        5
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    /**
     * Pre-resumed uses index 6, just before onActivityResumed uses 7.
     */
    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPreResumed"
            try {
                if (shouldTrackActivity(activity)) {
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        6
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, deviceElapsedTime: Long) {
        // Below API 29 an extra capture is posted at the front of the main thread's queue.
        scheduleResumedDispatch(activity)
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityResumed"
            try {
                if (shouldTrackActivity(activity)) {
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        7
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    /**
     * Index 8 is the last value passed to recordCallbackTime.
     */
    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPostResumed"
            try {
                if (shouldTrackActivity(activity)) {
                    nativeScreenLoadingRepo.recordCallbackTime(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric,
                        8
                    )
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    /**
     * Pausing sends only the screen name, with no timestamp.
     */
    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityPaused"
            try {
                if (shouldTrackActivity(activity)) {
                    // The repo is told about the pause here, and reportEndScreenLoading can later
                    // find the screen not visible, which it logs as a call made after the screen
                    // had disappeared.
                    nativeScreenLoadingRepo.onScreenPaused(ActivityNameResolver.getScreenName(activity))
                }
            } catch (e: Throwable) {
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }

    /**
     * Reports the end of screen loading for the given activity class on the calling thread.
     */
    fun reportEndScreenLoading(activityClass: Class<*>, timeMetric: EventTimeMetricCapture) {
        // Unlike the lifecycle callbacks, this does not check shouldTrackActivity. It looks the
        // name up from a Class, not an Activity instance.
        try {
            // The repo returns false when the screen is no longer visible, and the only result of
            // that here is the info log below.
            val isActivityVisible = nativeScreenLoadingRepo.endScreenLoading(
                ActivityNameResolver.getScreenNameFromClass(activityClass),
                timeMetric
            )
            if (!isActivityVisible) {
                logger.i("endScreenLoading wasn\u2019t called as the call was made after the screen had already disappeared.")
            }
        } catch (e: Throwable) {
            // Errors are logged and never rethrown, so the caller of this method is not affected
            // by a failing repo.
            InternalLoggerUtils.logError(logger, "Error while reporting native endScreenLoading", e)
        }
    }

    private fun shouldTrackActivity(activity: Activity): Boolean {
        // Both conditions must hold: an excluded activity is skipped even when screen loading is
        // enabled, and any activity is skipped when it is disabled.
        return !ViewUtils.isExcludedActivity(activity) && configurationProvider.isScreenLoadingEnabled()
    }

    // Only below API 29: posts a fresh capture at the front of the main thread's queue.
    private fun scheduleResumedDispatch(activity: Activity) {
        // On API 29 and above this returns at once, and only the normal onActivityResumed entry is
        // recorded.
        if (!isPreApi29()) return
        val mainHandler = mainThreadHandlerProvider()
        // postAtFrontOfQueue runs the lambda ahead of messages already waiting on the main looper,
        // so the timestamp is taken at the next main-thread turn.
        mainHandler.postAtFrontOfQueue {
            // The capture is created when the main-thread lambda runs, not when onActivityResumed
            // fired, so its time is after the resumed callback.
            dispatchPostResumed(activity, EventTimeMetricCapture())
        }
    }

    /**
     * Q is API 29, so a provided version of 28 gives true and one of 29 gives false. The version
     * comes from BuildFieldsProvider, not straight from Build.VERSION.
     */
    private fun isPreApi29(): Boolean =
        BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.Q

    private fun dispatchPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        // The time is already captured on the main thread, and this executor hop only moves the
        // repo write off that thread.
        executor.execute {
            val tag = "error while handling native screen loading callback: onActivityResumedPostRun"
            try {
                // Tracking is checked again here, so a configuration change between resume and
                // this task can drop the extra capture.
                if (shouldTrackActivity(activity)) {
                    // This stores the extra capture through a separate repo method, not through
                    // recordCallbackTime with an index.
                    nativeScreenLoadingRepo.recordResumedPostRun(
                        ActivityNameResolver.getScreenName(activity),
                        timeMetric
                    )
                }
            } catch (e: Throwable) {
                // This uses its own tag, so failures here can be told apart from onActivityResumed
                // failures in the log.
                InternalLoggerUtils.logError(logger, tag, e)
            }
        }
    }
}
