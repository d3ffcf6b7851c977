package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.eventpublisher.EventBus

/** The host app coming to the foreground or going to the background, at [timeStampMillis]. */
sealed class AppStateEvent(val timeStampMillis: Long) {
    /**
     * Both kinds share one bus, so subscribers tell them apart by class.
     */
    class ForegroundAppStateEvent(timeStampMillis: Long) : AppStateEvent(timeStampMillis)
    class BackgroundAppStateEvent(timeStampMillis: Long) : AppStateEvent(timeStampMillis)
}

/** The core posts the host app's [AppStateEvent]s here. */
object AppStateEventBus : EventBus<AppStateEvent>()
