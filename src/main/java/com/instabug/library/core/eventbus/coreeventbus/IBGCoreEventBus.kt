package com.instabug.library.core.eventbus.coreeventbus

import com.instabug.library.core.eventbus.eventpublisher.EventBus
import com.instabug.library.core.eventbus.eventpublisher.Subscriber

/** The core posts its events here. */
object IBGCoreEventPublisher : EventBus<IBGSdkCoreEvent>()

/** The SDK's features subscribe to the core's events here. */
object IBGCoreEventSubscriber {
    /**
     * JvmStatic lets Java call this on the object directly; keep the returned disposable to
     * unsubscribe.
     */
    @JvmStatic
    fun subscribe(subscriber: Subscriber<IBGSdkCoreEvent>) =
        IBGCoreEventPublisher.subscribe(subscriber)
}
