/*
 * Sends one cached early crash report and hands back the outcome as a Runnable for the caller,
 * instead of running it here. When settings report the crash feature as rate limited, no request
 * is made and the Runnable deletes the cached crash and logs. Otherwise a request built from the
 * JSON is sent, SyncCallbacks complete a future with the success or failure handling, and
 * syncEarlyCrashes blocks on that future. The handlers update the timestamps in CrashSettings and
 * delete the crash from the cache through the given executor mode.
 */
package com.instabug.early_crash.network

import com.instabug.commons.logging.getOrReportError
import com.instabug.commons.logging.logVerbose
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.EarlyCrashCache
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.SimpleCompletableFuture
import org.json.JSONObject
import java.util.concurrent.Future

internal class EarlyCrashSender(
    private val cacheHandler: EarlyCrashCache,
    private val requestFactory: ParameterizedFactory<Request?, JSONObject>,
    private val networkManager: NetworkManager,
    private val crashSettings: CrashSettings
) : EarlyCrashSync {

    override fun syncEarlyCrashes(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode : CacheExecutor,
        callback: ((RequestResponse?) -> Unit)?
    ) = runCatching {
        // This is checked before any request is built, so while it holds every call yields the
        // delete-and-log Runnable and the crash is dropped rather than retried.
        if (crashSettings.isRateLimited) {
            Runnable { handleRateLimit(id, cacheExecMode) }
        } else {
            // get() waits until the future holds a Runnable, and sendRequest always completes the
            // future before it returns: either a callback completes it, or the no-op does.
            sendRequest(id, jsonObject, cacheExecMode, callback).get()
        }
    }.getOrReportError(null, "Error while syncing early crashes", true)

    private fun sendRequest(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode : CacheExecutor,
        callback: ((RequestResponse?) -> Unit)?
    ): Future<Runnable> {
        val future = SimpleCompletableFuture<Runnable>()
        // If the factory returns null, the network call and the start timestamp are skipped, and
        // the no-op below becomes the result.
        requestFactory.create(jsonObject)?.let { request ->
            crashSettings.lastRequestStartedAt = TimeUtils.currentTimeMillis()
            networkManager.doRequestOnSameThread(
                1,
                request,
                true,
                SyncCallbacks(
                    future,
                    this,
                    id,
                    cacheExecMode,
                    callback,
                )
            )
        }
        // This covers the case where no callback completed the future, so get() never waits on a
        // future that nobody completes.
        if (!future.isDone) {
            future.complete(::doNothing)
        }
        return future
    }

    private fun doNothing() = Unit

    /**
     * Bridges network callbacks to the future. Each outcome becomes a Runnable that calls back
     * into the sender, so the handling runs only when someone runs that Runnable.
     */
    private class SyncCallbacks(
        private val future: SimpleCompletableFuture<Runnable>,
        private val sender: EarlyCrashSender,
        private val id: String,
        private val cacheExecMode: CacheExecutor,
        private val callback: ((RequestResponse?) -> Unit)?
    ) : Request.Callbacks<RequestResponse, Throwable> {

        override fun onSucceeded(response: RequestResponse?) {
            future.complete {
                sender.handleSuccess(id, response, cacheExecMode)
                // The caller's callback runs after the cache delete and timestamp updates, and
                // only on success. onFailed never invokes it.
                callback?.invoke(response)
            }
        }

        override fun onFailed(error: Throwable?) {
            future.complete { sender.handleFailure(id, error, cacheExecMode) }
        }
    }

    private fun handleRateLimit(id: String, cacheExecMode : CacheExecutor) {
        // The crash is removed instead of being kept for a later attempt.
        cacheHandler.deleteCrash(id, cacheExecMode)

        val rateLimitMsg = String.format(
            "You've reached the maximum number of requests in %s. " +
                    "You can read more about our rate limiting policy at this link: " +
                    "https://docs.sdk-vendor.example/docs/rate-limits",
            "Crashes"
        )
        InstabugSDKLogger.d("IBG-CR", rateLimitMsg)
    }

    private fun handleRateLimitedException(id: String, cacheExecMode : CacheExecutor, exception: RateLimitedException) {
        // The exception's period is recorded as limitedUntil before the shared delete-and-log path
        // runs.
        crashSettings.limitedUntil = exception.period
        handleRateLimit(id, cacheExecMode)
    }

    private fun handleSuccess(id: String, response: RequestResponse?, cacheExecMode : CacheExecutor) {
        cacheHandler.deleteCrash(id, cacheExecMode)
        // This clears the in-flight marker, and lastSentAt then records when this send finished.
        crashSettings.lastRequestStartedAt = 0

        logVerbose("reporting EarlyCrash request Succeeded, Response code: ${response?.responseCode}")

        crashSettings.lastSentAt = TimeUtils.currentTimeMillis()
    }

    private fun handleFailure(id: String, error: Throwable?, cacheExecMode : CacheExecutor) {
        // A rate-limited failure drops the cached crash; any other failure keeps it cached and is
        // only reported, with no request in flight any more.
        if (error is RateLimitedException) {
            handleRateLimitedException(id, cacheExecMode, error)
        } else {
            crashSettings.lastRequestStartedAt = 0
            IBGDiagnostics.reportNonFatalAndLog(
                error,
                "Reporting early crash got an error ${error?.message}",
                "IBG-CR"
            )
        }
    }
}
