package com.instabug.apm.networkinterception.repository

import com.instabug.library.logging.listeners.networklogs.NetworkLogListener

/** Holds the app's network log listener, which sees each network log before it is kept. */
class NetworkInterceptionRepository {
    /**
     * Volatile, so a listener set on one thread is seen by readers on any other.
     */
    @Volatile
    private var listener: NetworkLogListener? = null

    fun getNetworkLogListener(): NetworkLogListener? = listener

    /**
     * Null removes the listener.
     */
    fun setNetworkLogListener(listener: NetworkLogListener?) {
        this.listener = listener
    }
}
