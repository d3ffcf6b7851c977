/*
 * Builds the early-crash feature's collaborators on demand. Configurations combine the early-crash
 * preferences with the crash configurations. The store sits over the early-crash directory, and
 * the sender posts to /crashes. The mapper turns a crash into backend JSON. Only the directory
 * factory is kept in a field. pendingUploadAction ties the cache, the sender and the ordered cache
 * executor together to send every stored crash.
 */
package com.instabug.early_crash.di

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.models.Incident
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.caching.EarlyCrashCache
import com.instabug.early_crash.caching.EarlyCrashDirectory
import com.instabug.early_crash.caching.EarlyCrashStore
import com.instabug.early_crash.configurations.EarlyCaptureConfigParser
import com.instabug.early_crash.configurations.EarlyCrashConfigurationProvider
import com.instabug.early_crash.configurations.EarlyCrashConfigurations
import com.instabug.early_crash.configurations.EarlyCrashPreferences
import com.instabug.early_crash.model.EarlyCrashModel
import com.instabug.early_crash.network.EarlyCrashSender
import com.instabug.early_crash.network.EarlyCrashSync
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.Instabug
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.map.Mapper
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.request.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The early-crash feature's parts. Each is built on each call, on the app the SDK runs in then.
 */
internal object EarlyCrashServiceLocator {
    /**
     * Receives getters rather than a context and a root directory, and is shared by every store
     * this object builds.
     */
    private val directoryFactory = EarlyCrashDirectory.EarlyCrashDirectoryFactory(
        ctxGetter = Instabug::getApplicationContext,
        rootDirGetter = DiskUtils::getInstabugInternalDirectory
    )

    /**
     * Reads the application context at each call, so a store or parser built before the SDK has
     * one gets whatever that call returns.
     */
    fun configurations(): EarlyCrashConfigurations = EarlyCrashConfigurationProvider(
        EarlyCrashPreferences(Instabug.getApplicationContext()),
        CrashLocator.getCrashConfigurations()
    )

    fun cacheHandler(): EarlyCrashCache = EarlyCrashStore(directoryFactory)

    /**
     * The parser gets its own configurations instance, built the same way as configurations().
     */
    fun featuresUpdater(): ConfigurationsListener = EarlyCaptureConfigParser(configurations())

    /** An early crash as the backend's crashes take it, with the threads and the crash time. */
    fun mapper() = Mapper<EarlyCrashModel, JSONObject> { crash ->
        JSONObject()
            .put("error", JSONObject(crash.crashDetails))
            .put("threads_details", JSONArray(crash.threadsDetails))
            .put("type", Incident.Type.FatalCrash.name)
            .put("app_status", crash.state.appStatus)
            .put("reported_at", crash.timestamp)
    }

    /**
     * Each request posts the crash JSON to /crashes, and the CrashSettings singleton carries the
     * rate-limit state into the sender.
     */
    fun uploader(): EarlyCrashSync = EarlyCrashSender(
        cacheHandler(),
        ParameterizedFactory<Request?, JSONObject> { Request(Request.POST, "/crashes", it) },
        NetworkManager(),
        CrashSettings.getInstance()
    )

    /** Sends the stored crashes, one after another; the sender deletes each one sent or dropped. */
    fun pendingUploadAction(): () -> Unit = {
        val cache = cacheHandler()
        val uploader = uploader()
        val executor = CacheExecutor.cacheOpsExecutor()
        cache.getCrashIds(executor).forEach { id ->
            cache.readCrash(id, executor)?.let { uploader.syncEarlyCrashes(id, it, executor, null)?.run() }
        }
    }
}
