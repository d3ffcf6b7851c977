/*
 * Reports connectivity through one shared instance, reading the active network afresh on each
 * call.
 */
package com.instabug.crash.network

import android.content.Context
import android.net.ConnectivityManager

/** Tells whether the device is connected to a network. */
internal class NetworkInfoProvider private constructor() {
    /**
     * A missing connectivity service or no active network gives null, which the comparison with
     * true turns into false.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    companion object {
        private val instance = NetworkInfoProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
