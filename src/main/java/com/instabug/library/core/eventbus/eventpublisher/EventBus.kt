package com.instabug.library.core.eventbus.eventpublisher

import java.util.concurrent.CopyOnWriteArrayList

/** Hands each posted event to the subscribers of the moment, on the poster's thread. */
open class EventBus<T> {
    /**
     * Copy-on-write: subscribing or disposing during a post leaves that post's subscriber list
     * unchanged.
     */
    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    fun subscribe(subscriber: Subscriber<T>): IBGDisposable {
        subscribers.add(subscriber)
        return IBGDisposable { subscribers.remove(subscriber) }
    }

    fun post(event: T) {
        subscribers.forEach { it.onNewEvent(event) }
    }
}
