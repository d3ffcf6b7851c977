package com.instabug.apm.uitrace.uihangs

import android.os.Handler
import android.view.Choreographer
import com.instabug.apm.logger.internal.InternalLogger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

/** Watches the main thread's frames for as long as any listener is registered: one for the process. */
interface UiHangsDetector {
    fun register(listener: FrameListener)
    fun unregister(listener: FrameListener)

    /** Told of each frame's time, in ns. */
    fun interface FrameListener {
        fun onFrame(frameTimeNanos: Long)
    }
}

/** Follows the frames on [handler]'s thread and tells the listeners of each one on [executor]. */
internal class UiHangsDetectorImpl(
    private val handler: Handler,
    private val executor: Executor,
    private val logger: InternalLogger,
) : UiHangsDetector, Choreographer.FrameCallback {
    /**
     * Listeners come and go from any thread while doFrame iterates on the handler's thread. A
     * listener added twice is held once.
     */
    private val listeners = CopyOnWriteArraySet<UiHangsDetector.FrameListener>()

    override fun register(listener: UiHangsDetector.FrameListener) {
        listeners.add(listener)
        // Removed first, so that one frame callback at most is pending.
        handler.post {
            Choreographer.getInstance().removeFrameCallback(this)
            if (listeners.isNotEmpty()) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    override fun unregister(listener: UiHangsDetector.FrameListener) {
        listeners.remove(listener)
    }

    /**
     * The chain stops here: once no listener remains, nothing is reposted, so frames go unwatched
     * until the next register.
     */
    override fun doFrame(frameTimeNanos: Long) {
        if (listeners.isEmpty()) return
        // Snapshot taken on the frame's thread, so the executor tells exactly this frame's
        // listeners.
        val frameListeners = listeners.toList()
        executor.execute {
            frameListeners.forEach { listener ->
                runCatching { listener.onFrame(frameTimeNanos) }.onFailure { logger.logError("Error while detecting UI hangs", it) }
            }
        }
        // A posted callback runs once, so it is reposted every frame to keep following frames.
        Choreographer.getInstance().postFrameCallback(this)
    }
}
