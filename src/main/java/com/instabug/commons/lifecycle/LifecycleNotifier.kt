/*
 * Keeps a set of observers and runs each lifecycle event on the given executor, delivering it only
 * to observers that also implement the lifecycle listener interface.
 */
package com.instabug.commons.lifecycle

import com.instabug.commons.LifecycleListener
import com.instabug.commons.logging.runOrReportError
import java.util.concurrent.ScheduledExecutorService

internal class LifecycleNotifier(
    private val notificationExecutor: ScheduledExecutorService
) {

    private val observers = mutableSetOf<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    /** Tells each observer that is a [LifecycleListener] of [event], in turn, on the executor. */
    fun notifyObservers(event: LifecycleListener.() -> Unit) {
        // Snapshotted on the calling thread before scheduling, so observers added or removed later
        // do not change an event already queued.
        val listeners = observers.filterIsInstance<LifecycleListener>()
        notificationExecutor.execute {
            // Each listener's failure is caught and reported on its own, so one failing listener
            // does not stop the rest.
            listeners.forEach { runCatching { it.event() }.runOrReportError("A detector failed on a lifecycle event") }
        }
    }

    internal interface LifecycleObserver
}
