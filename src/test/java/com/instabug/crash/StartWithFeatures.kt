package com.instabug.crash

import android.app.Application
import com.instabug.commons.di.CommonsLocator
import com.instabug.eventually
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.startSdk
import com.instabug.stubs.BackendStub

/** Starts the SDK with the features response [features] and waits until its detectors have it. */
internal fun startWithFeatures(backend: BackendStub, features: String): Application {
    backend.respond("/features", 200, features)
    var updated = false
    // Subscribing before the start ensures the update event is not missed.
    val subscription = IBGCoreEventPublisher.subscribe { if (it is IBGSdkCoreEvent.Features.Updated) updated = true }
    val app = startSdk(backend)
    eventually { updated }
    subscription.dispose()
    // The detectors hear of the update only after the event, so they are waited for too.
    idleDetectors()
    return app
}

/** Waits until the detectors have been told of all that happened so far. */
internal fun idleDetectors() {
    // An empty task that returns once the core scheduler has run everything queued before it.
    CommonsLocator.getCoreScheduler().submit {}.get()
}
