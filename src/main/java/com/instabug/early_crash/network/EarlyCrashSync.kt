package com.instabug.early_crash.network

import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

/** Sends one early crash; the runnable it gives applies the outcome to the cache. */
internal interface EarlyCrashSync {
    /**
     * The callers run the returned runnable to apply the outcome; a null one applies nothing.
     */
    fun syncEarlyCrashes(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: CacheExecutor,
        callback: ((RequestResponse?) -> Unit)?
    ): Runnable?

    /** [syncEarlyCrashes] on an IO thread: the future holds its runnable. */
    fun upload(
        id: String,
        jsonObject: JSONObject,
        cacheExecMode: CacheExecutor,
        callback: ((RequestResponse?) -> Unit)?
    ): Future<Runnable?> = FutureTask { syncEarlyCrashes(id, jsonObject, cacheExecMode, callback) }
        .also(PoolProvider::postIOTask)
}
