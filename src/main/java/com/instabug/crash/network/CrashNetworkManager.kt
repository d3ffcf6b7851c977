/*
 * send only queues the work on the executor and returns its Future, so a caller can wait for it.
 * sendCrash checks the rate limit before the network, builds the body from the crash's error
 * object plus its type and app status, and posts it. lastRequestStartedAt is set before the
 * request and cleared on success or an ordinary failure; success also stores lastSentAt and the
 * backend's id.
 */
package com.instabug.crash.network

import android.content.Context
import com.instabug.commons.logging.logError
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.metadata.CrashMetadataMapper
import com.instabug.commons.metadata.CrashSentCallbackDispatcher
import com.instabug.commons.utils.RATE_LIMITED_ID_PREFIX
import com.instabug.crash.models.CrashModel
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.networkv2.RateLimitedException
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.TimeUtils
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import com.instabug.library.networkv2.NetworkManager as CoreNetworkManager

/**
 * Sends each crash to the backend's /crashes on [executor], unless the backend has rate limited
 * crash reports ([settings]): a crash held back that way gets a rate-limited id and is not sent.
 * The app's callback hears of each crash that is sent or held back.
 */
internal class CrashNetworkManager(
    private val executor: ExecutorService,
    private val context: Context,
    private val networkInfoProvider: NetworkInfoProvider,
    private val settings: CrashSettings
) : NetworkManager {

    override fun send(crash: CrashModel) = executor.submit { sendCrash(crash) }

    private fun sendCrash(crash: CrashModel) {
        if (settings.isRateLimited) return onRateLimited(crash)
        // Without a network the crash is dropped, with no callback.
        if (!networkInfoProvider.isConnected(context)) return logVerbose("No network: the crash is not sent")
        // A null errorJson gives a body of only the type and app status.
        val body = JSONObject(crash.errorJson ?: "{}")
            .put("type", crash.type.name)
            .put("app_status", crash.state?.appStatus)
        settings.lastRequestStartedAt = TimeUtils.currentTimeMillis()
        CoreNetworkManager().doRequestOnSameThread(1, Request(Request.POST, "/crashes", body), true,
            object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse) {
                    settings.lastRequestStartedAt = 0
                    settings.lastSentAt = TimeUtils.currentTimeMillis()
                    // A body that isn't JSON leaves crashId null, and the callback still runs.
                    crash.crashId = runCatching { JSONObject(response.responseBody).optString("id") }.getOrNull()
                    onSent(crash)
                }

                override fun onFailed(error: Throwable) {
                    // A RateLimitedException alone keeps lastRequestStartedAt and stores the
                    // limit's period in limitedUntil; the crash then gets a rate-limited id, as
                    // one held back before sending does.
                    if (error !is RateLimitedException) {
                        settings.lastRequestStartedAt = 0
                        return logError("Sending the crash failed", error)
                    }
                    settings.limitedUntil = error.period
                    onRateLimited(crash)
                }
            })
    }

    private fun onRateLimited(crash: CrashModel) {
        logVerbose("Crash reports are rate limited: the crash is not sent")
        crash.crashId = RATE_LIMITED_ID_PREFIX + UUID.randomUUID()
        onSent(crash)
    }

    /**
     * For an ANR the metadata comes from the ANR model, which first takes the crash id as its
     * temporary server token; otherwise it comes from the crash.
     */
    private fun onSent(crash: CrashModel) = CrashSentCallbackDispatcher.onCrashSent(
        crash.anr?.let {
            it.temporaryServerToken = crash.crashId
            CrashMetadataMapper().createAnrMetadata(it)
        } ?: CrashMetadataMapper().createCrashMetadata(crash)
    )
}
