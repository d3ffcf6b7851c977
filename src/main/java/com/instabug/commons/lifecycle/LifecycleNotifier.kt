package com.instabug.commons.lifecycle

import java.util.concurrent.ScheduledExecutorService

internal class LifecycleNotifier(
    private val notificationExecutor: ScheduledExecutorService
) {

    /**
     * Set semantics: adding the same observer twice keeps one entry. Not synchronized, so
     * concurrent add and remove need outside locking.
     */
    private val observers = mutableSetOf<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    internal interface LifecycleObserver

    companion object {}
}
