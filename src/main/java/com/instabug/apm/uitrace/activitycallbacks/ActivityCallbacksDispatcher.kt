/*
 * Fans out activity lifecycle events to a set of registered `ActivityCallbacks`, and each override
 * forwards its arguments unchanged to every callback in the set. Callbacks can be added and
 * removed at any time. They are held weakly, so a listener with no other references drops out
 * without a `removeCallback` call. Each dispatch holds the set's lock for the whole loop, so
 * registration from another thread waits until the current event has reached all callbacks.
 */
package com.instabug.apm.uitrace.activitycallbacks

import android.app.Activity
import android.os.Bundle
import com.instabug.apm.model.EventTimeMetricCapture

import java.util.Collections
import java.util.WeakHashMap

internal class ActivityCallbacksDispatcher(
) : ActivityCallbacks {

    /**
     * The backing `WeakHashMap` compares keys with `equals` and `hashCode`, so registering the
     * same callback twice keeps one entry, and iteration does not follow registration order. The
     * synchronized wrapper guards single calls such as add and remove, but iteration must lock the
     * set by hand, which every dispatch method does.
     */
    private val callbacks: MutableSet<ActivityCallbacks> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<ActivityCallbacks, Boolean>()))

    /**
     * Returns true only when the callback was not already in the set.
     */
    fun addCallback(callback: ActivityCallbacks) = callbacks.add(callback)

    /**
     * Returns true only when the callback was present; a callback with no other references may
     * already have been cleared by garbage collection.
     */
    fun removeCallback(callback: ActivityCallbacks) = callbacks.remove(callback)

    override fun onActivityStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            // Callbacks must not add or remove callbacks on this dispatcher while being notified.
            // The lock is reentrant, so such a change would go through on the same thread and
            // break the ongoing iteration.
            callbacks.forEach {
                it.onActivityStarted(activity, timeMetric)
            }
        }
    }

    /**
     * An exception thrown by one callback ends the loop, so callbacks later in the set miss that
     * event.
     */
    override fun onActivityResumed(activity: Activity, timeMetric: EventTimeMetricCapture, deviceElapsedTime: Long) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityResumed(activity, timeMetric, deviceElapsedTime)
            }
        }
    }

    override fun onActivityPaused(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPaused(activity, timeMetric)
            }
        }
    }

    override fun onActivityStopped(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityStopped(activity, timeMetric)
            }
        }
    }

    /**
     * Unlike the other events, destroyed carries no time metric, so only the activity is passed
     * on.
     */
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityDestroyed(activity)
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivitySaveInstanceState(activity, outState)
            }
        }
    }

    /**
     * `deviceElapsedTime` is forwarded as received. The dispatcher adds no timestamp of its own,
     * so all callbacks see the same values for one event.
     */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityCreated(activity, savedInstanceState, timeMetric, deviceElapsedTime)
            }
        }
    }

    override fun onActivityCreatedEnd(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        index: Long
    ) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityCreatedEnd(activity, savedInstanceState, timeMetric, index)
            }
        }
    }

    override fun onActivityPreCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
        timeMetric: EventTimeMetricCapture,
        deviceElapsedTime: Long
    ) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreCreated(activity, savedInstanceState, timeMetric, deviceElapsedTime)
            }
        }
    }

    override fun onActivityPreDestroyed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreDestroyed(activity, timeMetric)
            }
        }
    }

    override fun onActivityLoaded(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityLoaded(activity, timeMetric)
            }
        }
    }

    override fun onActivityLoadedAt(
        activity: Activity,
        timeMetric: EventTimeMetricCapture,
        index: Long
    ) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityLoadedAt(activity, timeMetric, index)
            }
        }
    }

    override fun onActivityFocusChanged(activity: Activity, hasFocus: Boolean) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityFocusChanged(activity, hasFocus)
            }
        }
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostCreated(activity, savedInstanceState, timeMetric)
            }
        }
    }

    override fun onActivityPreStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreStarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityPostStarted(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostStarted(activity, timeMetric)
            }
        }
    }

    override fun onActivityPreResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPreResumed(activity, timeMetric)
            }
        }
    }

    override fun onActivityPostResumed(activity: Activity, timeMetric: EventTimeMetricCapture) {
        synchronized(callbacks) {
            callbacks.forEach {
                it.onActivityPostResumed(activity, timeMetric)
            }
        }
    }
}
