package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent

/** Told of each change of the app's state. */
interface AppStateListener {
    /**
     * Either state in a change may be null.
     */
    fun onStateChanged(events: AppStateChange)
}

/** The app's new state [event] and the one before it. */
data class AppStateChange(val event: AppStateEvent?, val previousEvent: AppStateEvent?)
