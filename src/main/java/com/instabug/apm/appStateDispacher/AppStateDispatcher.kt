/*
 * Subscribes once to the app state event bus, filtered so that a run of events of the same class
 * comes through only once. Each event is then sent on the given executor to weakly held listeners,
 * along with the event dispatched before it. That previous event is stored under the object's own
 * lock. Nothing is delivered until startListening is called, and later calls keep the first
 * subscription.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.core.eventbus.instabugeventbus.operators.distinctBy
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/** Dispatches app state change events to listeners on executor.
 */
class AppStateDispatcher(private val executor: Executor) {
    // Consecutive events of the same class are only delivered once
    private val distinctEvents = AppStateEventBus.distinctBy { event ->
        event?.let { it::class }
    }
    private var subscription: IBGDisposable? = null
    /**
     * Weak keys let a listener be garbage collected without unregistering it. The set is
     * synchronized, but iterating over it still needs the explicit lock taken in dispatch.
     */
    private val listeners = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<AppStateListener, Boolean>()))

    fun registerListener(listener: AppStateListener) {
        addListener(listener)
    }

    fun unregisterListener(listener: AppStateListener) {
        removeListener(listener)
    }

    private var lastEvent: AppStateEvent? = null

    fun addListener(listener: AppStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateListener) {
        listeners.remove(listener)
    }

    fun getLastEvent(): AppStateEvent? {
        synchronized(this) { return lastEvent }
    }

    private fun setLastEvent(lastEvent: AppStateEvent) {
        synchronized(this) { this.lastEvent = lastEvent }
    }

    fun startListening() {
        if (subscription != null) return

        subscription = distinctEvents.subscribe(object : Subscriber<AppStateEvent> {
            override fun onNewEvent(appStateEvent: AppStateEvent) {
                dispatchAndUpdateCurrentState(appStateEvent)
            }
        })
    }

    private fun dispatchAndUpdateCurrentState(appStateEvent: AppStateEvent) {
        executor.execute {
            // lastEvent is replaced only after every listener has been called, so all listeners in
            // one dispatch see the same previous event.
            synchronized(listeners) {
                for (listener in this.listeners) {
                    listener.onStateChanged(AppStateChange(appStateEvent, getLastEvent()))
                }
            }

            setLastEvent(appStateEvent)
        }
    }
}
