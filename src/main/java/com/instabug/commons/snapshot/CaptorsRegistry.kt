package com.instabug.commons.snapshot

/** Runs each captor while at least one feature asks for it, a feature being known by its id. */
class CaptorsRegistry {
    private val captors = mutableMapOf<Int, Captor>()
    private val requesters = mutableMapOf<Int, MutableSet<Int>>()

    /** Starts the captor that [factory] makes for the feature [requesterId], unless it runs already. */
    @Synchronized
    fun start(requesterId: Int, factory: () -> Captor) {
        // The factory runs on every call, even when a captor with that id already runs. That extra
        // captor is then dropped without being started.
        val captor = factory()
        // Only the first captor with this id is started.
        captors.getOrPut(captor.id) { captor.also(Captor::start) }
        requesters.getOrPut(captor.id, ::mutableSetOf).add(requesterId)
    }

    /** The feature [requesterId] no longer needs the captor [captorId]: it stops when none does. */
    @Synchronized
    fun stop(requesterId: Int, captorId: Int) {
        // An id that was never started returns without doing anything.
        val left = requesters[captorId]?.apply { remove(requesterId) } ?: return
        // The captor is taken out of the map before it is stopped. Its empty requester set is kept
        // and filled again by the next start.
        if (left.isEmpty()) captors.remove(captorId)?.stop()
    }
}
