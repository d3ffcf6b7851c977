package com.instabug.library.logging.listeners.networklogs

/** The app's listener of network logs: returns the log to keep, changed or not, or null to drop it. */
fun interface NetworkLogListener {
    /**
     * Returning the snapshot unchanged keeps the log as it was captured.
     */
    fun onNetworkLogCaptured(snapshot: NetworkLogSnapshot): NetworkLogSnapshot?
}
