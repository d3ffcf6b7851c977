package com.instabug.apm.handler.session

import com.instabug.library.model.common.Session
import java.util.concurrent.CopyOnWriteArraySet

/** Told of each new APM session, with the one before it. */
interface SessionStartListener {
    /**
     * previousSession is null for the first APM session the handler starts.
     */
    fun onNewSessionStarted(runningSession: Session, previousSession: Session?)
}

/** The listeners told of new APM sessions. */
object SessionObserverRegistry {
    /**
     * Copy-on-write, so listeners may join or leave while a notification iterates.
     */
    private val listeners = CopyOnWriteArraySet<SessionStartListener>()

    fun register(listener: SessionStartListener) {
        listeners.add(listener)
    }

    fun unregister(listener: SessionStartListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners run in registration order on the thread that started the session.
     */
    internal fun notifyNewSession(runningSession: Session, previousSession: Session?) =
        listeners.forEach { it.onNewSessionStarted(runningSession, previousSession) }
}
