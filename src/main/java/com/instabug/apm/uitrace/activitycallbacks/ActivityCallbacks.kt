package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * The host app's activity lifecycle as the APM features take it: each stage with the time it was
 * captured at and, where a stage carries one, the device's elapsed time in µs. Every stage does
 * nothing unless a feature overrides it. The session observer calls let a feature follow APM
 * sessions while it is attached.
 */
interface ActivityCallbacks {
    /**
     * When ActivityLifecycleForwarder calls this, deviceElapsedTime comes from the same capture as
     * timeMetric.
     */
    fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) = Unit

    fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) = Unit

    fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture) =
        Unit

    fun onActivityCreatedEnd(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        index: Long
    ) = Unit

    fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    /**
     * Resumed is the only stage past creation that carries an elapsed time.
     */
    fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, deviceElapsedTime: Long) = Unit
    fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityStopped(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    /**
     * Save-instance-state and destroyed come without a time capture.
     */
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    fun onActivityPreDestroyed(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityDestroyed(activity: Activity) = Unit
    /**
     * The loaded and focus-changed stages are not part of Application.ActivityLifecycleCallbacks,
     * so ActivityLifecycleForwarder does not pass them.
     */
    fun onActivityLoaded(activity: Activity, timeMetric: EventTimeMetricCapture) = Unit
    fun onActivityLoadedAt(activity: Activity, timeMetric: EventTimeMetricCapture, index: Long) = Unit
    fun onActivityFocusChanged(activity: Activity, hasFocus: Boolean) = Unit

    /**
     * Both default to doing nothing, so a feature that ignores sessions overrides neither.
     */
    fun registerSessionObserver() = Unit
    fun unregisterSessionObserver() = Unit
}
