/*
 * Sends the saved hangs to /fatal_hangs one at a time on the calling thread, deleting each hang
 * only after its request succeeds, so a failed one stays on disk for a later sync.
 */
package com.instabug.fatalhangs.sync

import com.instabug.commons.logging.logError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.network.NetworkInfoProvider
import com.instabug.fatalhangs.cache.FatalHangsRepository
import com.instabug.library.Instabug
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import org.json.JSONObject

/** Sends the saved fatal hangs to the backend's /fatal_hangs while the device is online; each one sent is deleted. */
internal class FatalHangsSyncer(private val repository: FatalHangsRepository) {
    fun sync() {
        val context = Instabug.getApplicationContext() ?: return
        // While offline, nothing is read or sent and the hangs stay on disk.
        if (!NetworkInfoProvider.getInstance().isConnected(context)) return logVerbose("No network: fatal hangs are not sent")
        repository.getHangs().forEach { hang ->
            runCatching {
                // The request runs on this thread, so hangs go out in turn; a report that is not
                // valid JSON throws here and only that hang is skipped.
                NetworkManager().doRequestOnSameThread(1, Request(Request.POST, "/fatal_hangs", JSONObject(hang.report)),
                    object : Request.Callbacks<RequestResponse, Throwable> {
                        override fun onSucceeded(response: RequestResponse) = repository.deleteHang(hang)
                        override fun onFailed(error: Throwable) = logError("Sending the fatal hang failed", error)
                    })
            }.runOrReportError("Couldn't send the fatal hang")
        }
    }
}
