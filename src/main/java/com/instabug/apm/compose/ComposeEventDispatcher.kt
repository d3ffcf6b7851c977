/*
 * Fans out Compose lifecycle events (composition, measure and layout, rendering, dispose) to
 * registered listeners on a background executor. Each public onX method creates an
 * EventTimeMetricCapture on the calling thread and only then queues a Runnable. That Runnable
 * later walks the listener set under its lock and calls the matching callback with the id, the
 * screen name and that capture. Whatever the capture records therefore comes from the call, not
 * from when the task runs. Listeners join and leave through the synchronized set, directly or with
 * += and -=.
 */
package com.instabug.apm.compose

import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.model.EventTimeMetricCapture
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executor

internal object ComposeEventDispatcher {

    /**
     * Iterating a synchronizedSet needs a manual lock on the set. Each task below takes it by
     * synchronizing on this same object.
     */
    private val listeners: MutableSet<ComposeEventListener> =
        Collections.synchronizedSet(HashSet())

    /**
     * The lazy delegate asks the locator for the executor on the first event only, then reuses it.
     */
    private val executor: Executor by lazy {
        ComposeSpansLocator.getExecutor()
    }

    /**
     * Generic form of the per-event tasks. The callback to invoke comes in as a lambda, so one
     * class serves any event.
     */
    class DispatchEventTask(
        private val event: (listener: ComposeEventListener, id: Int, screenName: String, capture: EventTimeMetricCapture) -> Unit,
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            // Holding the lock keeps a concurrent add or remove from breaking iteration. Listeners
            // are called while the lock is held, so a slow listener also delays addListener and
            // removeListener.
            synchronized(listeners) {
                for (listener in listeners) {
                    event(listener, id, screenName, capture)
                }
            }
        }
    }

    class CompositionEndedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onCompositionEnded(id, screenName, capture)
                }
            }
        }
    }

    /**
     * Only callbackId and callbackScreenName reach listeners, along with capture and showAsScreen.
     * onCompositionStarted fills both pairs with the same values.
     */
    class CompositionStartedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture,
        private val callbackId: Int,
        private val callbackScreenName: String,
        private val showAsScreen: Boolean
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onCompositionStarted(
                        callbackId,
                        callbackScreenName,
                        capture,
                        showAsScreen
                    )
                }
            }
        }
    }

    class DisposeTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onDispose(id, screenName, capture)
                }
            }
        }
    }

    class MeasuringAndLayoutEndedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onMeasuringAndLayoutEnded(id, screenName, capture)
                }
            }
        }
    }

    class MeasuringAndLayoutStartedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onMeasuringAndLayoutStarted(id, screenName, capture)
                }
            }
        }
    }

    class RenderingEndedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onRenderingEnded(id, screenName, capture)
                }
            }
        }
    }

    class RenderingStartedTask(
        private val id: Int,
        private val screenName: String,
        private val capture: EventTimeMetricCapture
    ) : Runnable {
        override fun run() {
            synchronized(listeners) {
                for (listener in listeners) {
                    listener.onRenderingStarted(id, screenName, capture)
                }
            }
        }
    }

    /**
     * A duplicate add is ignored, since the store is a set that compares by the listener's equals.
     */
    fun addListener(listener: ComposeEventListener) {
        listeners.add(listener)
    }

    /**
     * Lets callers write ComposeEventDispatcher += listener instead of calling addListener.
     */
    @Suppress("ktlint:standard:function-naming")
    operator fun plusAssign(listener: ComposeEventListener) = addListener(listener)

    /**
     * Removing an absent listener does nothing. Queued tasks read the set only when they run, so a
     * listener removed first won't receive those events.
     */
    fun removeListener(listener: ComposeEventListener) {
        listeners.remove(listener)
    }

    @Suppress("ktlint:standard:function-naming")
    operator fun minusAssign(listener: ComposeEventListener) = removeListener(listener)

    /**
     * Example: onCompositionStarted(7, "Home", true) queues a task that calls
     * onCompositionStarted(7, "Home", capture, true) on each listener registered at run time.
     */
    fun onCompositionStarted(id: Int, screenName: String, showAsScreen: Boolean) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            CompositionStartedTask(
                id,
                screenName,
                capture,
                id,
                screenName,
                showAsScreen
            )
        )
    }

    fun onCompositionEnded(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            CompositionEndedTask(
                id,
                screenName,
                capture
            )
        )
    }

    fun onMeasuringAndLayoutStarted(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            MeasuringAndLayoutStartedTask(
                id, screenName, capture
            )
        )
    }

    fun onMeasuringAndLayoutEnded(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            MeasuringAndLayoutEndedTask(
                id, screenName, capture
            )
        )
    }

    fun onRenderingStarted(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            RenderingStartedTask(
                id,
                screenName,
                capture
            )
        )
    }

    fun onRenderingEnded(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            RenderingEndedTask(
                id,
                screenName,
                capture
            )
        )
    }

    /**
     * Dispose goes through the same executor as the other events, with its own capture taken here.
     */
    fun onDispose(id: Int, screenName: String) {
        val capture = EventTimeMetricCapture()
        executor.execute(
            DisposeTask(
                id,
                screenName,
                capture
            )
        )
    }

    /**
     * Lambda-driven counterpart to the onX methods. The caller picks which listener method to
     * call, and the capture is still created before queuing.
     */
    private fun dispatchEvent(
        id: Int,
        screenName: String,
        event: (
            listener: ComposeEventListener,
            id: Int,
            screenName: String,
            capture: EventTimeMetricCapture
        ) -> Unit
    ) {
        val capture = EventTimeMetricCapture()
        executor.execute(DispatchEventTask(event, id, screenName, capture))
    }
}
