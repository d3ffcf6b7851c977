/*
 * Keeps one shared manager whose start posts a single IO task that sends the cached bugs over the
 * network manager on that task's own thread. A success deletes the bug from the cache by internal
 * id. A failure only logs, so the bug is sent again on a later start.
 */
package com.instabug.bug.network

import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.library.Instabug
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.DeviceStateProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/**
 * Sends the kept bug reports that know the backend id of their experience, one run after another;
 * each one sent is removed from the cache.
 */
class BugSyncManager private constructor() {

    fun start() {
        // The work runs in a posted IO task keyed by TAG, so start returns at once.
        PoolProvider.postOrderedIOTask(TAG) {
            val cache = BugServiceLocator.getBugCache()
            // Bugs without an external id are left in the cache until updateExternalId gives them
            // one.
            cache.getBugs().filter { it.externalId != null }.forEach { bug ->
                BugServiceLocator.getNetworkManager().doRequestOnSameThread(
                    1,
                    Request(Request.POST, ENDPOINT, bug.toJson()),
                    object : Request.Callbacks<RequestResponse, Throwable> {
                        // Only a success removes the bug, and its internal id keys the cached row.
                        override fun onSucceeded(response: RequestResponse) = cache.delete(bug.internalId)

                        // Logging is the only handling, so the bug stays cached for the next
                        // start.
                        override fun onFailed(error: Throwable) =
                            InstabugSDKLogger.e(TAG, "Sending bug ${bug.internalId} failed", error)
                    }
                )
            }
        }
    }

    /**
     * A null field is left out, since JSONObject.put with null removes the key; the app and OS
     * versions are read at send time, not when the bug was saved.
     */
    private fun Bug.toJson() = JSONObject()
        .put("external_id", externalId)
        .put("type", type)
        .put("category", category)
        .put("message", message)
        .put("app_version", DeviceStateProvider.getAppVersion(Instabug.getApplicationContext()))
        .put("os_version", DeviceStateProvider.getOSVersion())

    companion object {
        private const val TAG = "IBG-BR"
        private const val ENDPOINT = "/bugs"
        // The private constructor and this eager instance make getInstance return the same manager
        // every time.
        private val instance = BugSyncManager()

        @JvmStatic
        fun getInstance(): BugSyncManager = instance
    }
}
