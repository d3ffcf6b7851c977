/*
 * Handles a captured early crash by building an EarlyCrashModel from the parser's crash and thread
 * details and an early State, then mapping it to JSON. It starts an upload when crash config is
 * enabled and caches a copy of the JSON. The calling thread then waits up to timeoutSeconds on the
 * upload future and runs the result. Failures are logged or reported rather than thrown. Factory
 * wires the dependencies from EarlyCrashServiceLocator with the default three-second timeout.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.CapturedCrashHandler
import com.instabug.commons.logging.logError
import com.instabug.commons.threading.CrashDetailsParser
import com.instabug.early_crash.caching.EarlyCrashCache
import com.instabug.early_crash.configurations.EarlyCrashConfigurations
import com.instabug.early_crash.di.EarlyCrashServiceLocator
import com.instabug.early_crash.model.EarlyCrashModel
import com.instabug.early_crash.network.EarlyCrashSync
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import com.instabug.library.model.State
import com.instabug.library.util.TimeUtils
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

internal class EarlyCrashSyncer(
    private val cacheHandler: EarlyCrashCache,
    private val mapper: Mapper<EarlyCrashModel, JSONObject>,
    private val configurationProvider: EarlyCrashConfigurations,
    private val uploader: EarlyCrashSync,
    private val timeoutSeconds: Long = ASYNC_COMPLETION_TIMEOUT
) : CapturedCrashHandler {

    override fun handle(parser: CrashDetailsParser, context: Context?) {
        val timestamp = TimeUtils.currentTimeMillis()
        val state = State.Builder(context).buildEarlyState()
        val earlyModel = EarlyCrashModel(
            timestamp,
            parser.crashDetails().toString(),
            parser.threadsDetails().toString(),
            state
        )

        val (ts, crashJson) = Pair(
            earlyModel.timestamp,
            mapper.map(earlyModel)
        )

        // The upload starts before caching so both proceed together; it is null when crash config
        // is disabled.
        val uploadingFuture = uploadCrash(ts, crashJson)

        // The cache receives a separate JSONObject rebuilt from the serialized text, not the
        // instance handed to the uploader.
        val mostRecentCrash = crashJson.toString()
        cacheHandler.saveCrash(ts, JSONObject(mostRecentCrash), CacheExecutor.uploadExecutor())

        try {
            // get blocks this thread for at most timeoutSeconds; a timeout throws
            // TimeoutException, which falls to the logError branch.
            uploadingFuture?.get(timeoutSeconds, TimeUnit.SECONDS)?.run()
        } catch (t: Throwable) {
            // An ExecutionException means the upload itself failed, so it is reported as a
            // non-fatal; timeouts and interruptions are only logged.
            if (t is ExecutionException) {
                IBGDiagnostics.reportNonFatalAndLog(
                    t,
                    "Failed to sync most recent early crash",
                    "IBG-CR"
                )
            } else {
                logError(
                    "Failed to sync most recent early crash",
                    t
                )
            }
        }
    }

    /**
     * Returns the uploader's future, or null so that handle skips both the upload and the wait.
     */
    private fun uploadCrash(ts: Long, crashJson: JSONObject) =
        if (configurationProvider.isCrashConfigEnabled())
            uploader.upload(ts.toString(), crashJson, CacheExecutor.uploadExecutor(), null)
        else
            null

    private companion object {
        /**
         * The maximum amount of time <b>in seconds</b> to wait for the upload of the latest
         * captured early crash upon a crash occurrence.
         */
        const val ASYNC_COMPLETION_TIMEOUT = 3L
    }

    /**
     * Creates an [EarlyCrashSyncer] from the service locator's dependencies.
     */
    internal class Factory {
        /**
         * No timeoutSeconds is passed, so the default ASYNC_COMPLETION_TIMEOUT applies.
         */
        fun create() = EarlyCrashSyncer(
            EarlyCrashServiceLocator.cacheHandler(),
            EarlyCrashServiceLocator.mapper(),
            EarlyCrashServiceLocator.configurations(),
            EarlyCrashServiceLocator.uploader()
        )
    }
}
