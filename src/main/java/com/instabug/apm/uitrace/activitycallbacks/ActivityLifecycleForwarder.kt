/*
 * Each platform callback becomes one call to the same-named stage of callbacks, with a fresh time
 * capture made as the callback arrives. Most stages get only the capture; pre-created, created and
 * resumed also get its microTime, while save-state and destroyed get no time at all. The pre- and
 * post- stages are default methods of the platform interface that Android calls only from API 29
 * on, so below that those stages are never forwarded.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Registered on the host app by the APM start: hands each stage of its activities' lifecycle to
 * [callbacks] with the time it happened at. The stages that carry the device's elapsed time take
 * it, in µs, from the same capture.
 */
class ActivityLifecycleForwarder(private val callbacks: ActivityCallbacks) : Application.ActivityLifecycleCallbacks {
    /**
     * One capture fills both time arguments, so the event time and the µs value beside it describe
     * the same instant.
     */
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) =
        EventTimeMetricCapture().let { callbacks.onActivityPreCreated(activity, savedInstanceState, it, it.microTime) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        EventTimeMetricCapture().let { callbacks.onActivityCreated(activity, savedInstanceState, it, it.microTime) }

    /**
     * Unlike the created stage, post-created gets only the capture, with no separate µs value.
     */
    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) =
        callbacks.onActivityPostCreated(activity, savedInstanceState, EventTimeMetricCapture())

    override fun onActivityPreStarted(activity: Activity) = callbacks.onActivityPreStarted(activity, EventTimeMetricCapture())
    override fun onActivityStarted(activity: Activity) = callbacks.onActivityStarted(activity, EventTimeMetricCapture())
    override fun onActivityPostStarted(activity: Activity) = callbacks.onActivityPostStarted(activity, EventTimeMetricCapture())
    override fun onActivityPreResumed(activity: Activity) = callbacks.onActivityPreResumed(activity, EventTimeMetricCapture())

    override fun onActivityResumed(activity: Activity) =
        EventTimeMetricCapture().let { callbacks.onActivityResumed(activity, it, it.microTime) }

    override fun onActivityPostResumed(activity: Activity) = callbacks.onActivityPostResumed(activity, EventTimeMetricCapture())
    override fun onActivityPaused(activity: Activity) = callbacks.onActivityPaused(activity, EventTimeMetricCapture())
    override fun onActivityStopped(activity: Activity) = callbacks.onActivityStopped(activity, EventTimeMetricCapture())
    /**
     * Saving state carries no capture; the bundle is handed on as the platform gave it.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
        callbacks.onActivitySaveInstanceState(activity, outState)

    override fun onActivityPreDestroyed(activity: Activity) = callbacks.onActivityPreDestroyed(activity, EventTimeMetricCapture())
    /**
     * Destroyed is forwarded with no capture, unlike pre-destroyed just above it.
     */
    override fun onActivityDestroyed(activity: Activity) = callbacks.onActivityDestroyed(activity)
}
