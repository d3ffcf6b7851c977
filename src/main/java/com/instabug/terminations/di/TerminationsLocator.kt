/*
 * Service locator for termination handling that hands out collaborators, mostly by delegating to
 * common and core locators. Configuration objects, the ordered executor and the file cache are
 * built lazily once and kept for the process. The rate limiter, caching manager, network job and
 * network manager live only in a weak map keyed by class-name strings, so a caller that drops its
 * reference may get a new instance later. These weak lookups all lock the same object monitor.
 * getDispatcher chooses one of two dispatcher classes and builds a new one on each call from this
 * locator's other getters.
 */
package com.instabug.terminations.di

import android.content.Context
import com.instabug.commons.DetectorsListenersRegistry
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.diagnostics.reporter.DiagnosticsReporter
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.commons.utils.CommonsUtils
import com.instabug.crash.settings.CrashSettings
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.logscollection.DataWatcher
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.limitation.RateLimiter
import com.instabug.library.tracking.FirstFGTimeProvider
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.CacheDirectoryFactory
import com.instabug.terminations.CrashTerminationsDispatcher
import com.instabug.terminations.HandlerTerminationsDispatcher
import com.instabug.terminations.TerminationsDispatcher
import com.instabug.terminations.cache.DefaultTerminationsCachingManager
import com.instabug.terminations.cache.TerminationsCachingManager
import com.instabug.terminations.cache.TerminationsFileCache
import com.instabug.terminations.configuration.TerminationsConfiguration
import com.instabug.terminations.configuration.TerminationsConfigurationDefaults
import com.instabug.terminations.configuration.TerminationsConfigurationImpl
import com.instabug.terminations.model.Termination
import com.instabug.terminations.sync.TerminationsSyncJob
import java.lang.ref.WeakReference
import java.util.concurrent.ScheduledExecutorService

object TerminationsLocator {
    // Shared instances are held weakly, keyed by class name, and recreated once collected.
    private val weakReferenceCache = mutableMapOf<String, WeakReference<Any>>()

    /**
     * The default lazy mode synchronizes initialization, so concurrent first calls to
     * getOrderedExecutor all receive one executor from the pool provider.
     */
    private val orderedExecutorLazy = lazy {
        PoolProvider.getInstance().orderedExecutor
    }

    private val configurationLazy = lazy {
        TerminationsConfigurationDefaults()
    }

    private val configurationsLazy = lazy {
        TerminationsConfigurationImpl()
    }

    /**
     * The crashes directory is read from CommonsLocator only on first access, and the wrapper
     * keeps that directory for every later call.
     */
    private val fileCacheDirectoryLazy = lazy {
        TerminationsFileCache(getCrashesCacheDirectory())
    }

    /**
     * Returns null both when nothing was cached and when the referent has been collected, so
     * callers create a new instance in either case.
     */
    private fun getCachedInstance(className: String): Any? {
        return weakReferenceCache[className]?.get()
    }

    private fun cacheInstance(className: String, instance: Any) {
        weakReferenceCache[className] = WeakReference(instance)
    }

    fun getCoreScheduler(): ScheduledExecutorService = CommonsLocator.getCoreScheduler()
    fun getRateLimiter(onLimited: (Termination) -> Unit): RateLimiter<Termination, CrashSettings> = synchronized(this) {
        val className = RateLimiter::class.toString()
        val rateLimiter: RateLimiter<Termination, CrashSettings>

        val cachedRateLimiter = getCachedInstance(className)
        if (cachedRateLimiter != null) {
            rateLimiter = cachedRateLimiter as RateLimiter<Termination, CrashSettings>
        } else {
            rateLimiter = RateLimiter(getCrashSettings(), onLimited)
            cacheInstance(className, rateLimiter)
        }
        rateLimiter
    }
    fun getLimit(): Int = 100
    fun getCaptorsRegistry(): CaptorsRegistry = CommonsLocator.getCaptorsRegistry()

    fun getDetectorsListenersRegistry(): DetectorsListenersRegistry = CommonsLocator.getDetectorsListenersRegistry()

    fun getDiagnosticsReporter(): DiagnosticsReporter = DiagnosticsLocator.getReporter()

    fun getSessionLinker(): SessionLinker = CommonsLocator.getSessionLinker()

    fun getEventBus(): CurrentActivityLifeCycleEventBus = CurrentActivityLifeCycleEventBus

    fun getFirstFGTimeProvider(): FirstFGTimeProvider = FirstFGTimeProvider.Factory()

    /**
     * Both branches pass identical arguments, so only the dispatcher class depends on crash
     * support. Nothing here caches the result, so each call builds a new dispatcher.
     */
    fun getDispatcher(): TerminationsDispatcher {
        return if (CommonsUtils.isCrashesSupported()) {
            createCrashDispatcher()
        } else {
            createHandlerDispatcher()
        }
    }

    private fun createCrashDispatcher(): TerminationsDispatcher {
        return CrashTerminationsDispatcher(
            getAppContext(),
            getCrashesCacheDirectory(),
            CacheDirectoryFactory.Factory.create(getTerminationsConfiguration()),
            getFirstFGTimeProvider(),
            getCachingManager(),
            getReproScreenshotsDirectory()
        )
    }

    private fun createHandlerDispatcher(): TerminationsDispatcher {
        return HandlerTerminationsDispatcher(
            getAppContext(),
            getCrashesCacheDirectory(),
            CacheDirectoryFactory.Factory.create(getTerminationsConfiguration()),
            getFirstFGTimeProvider(),
            getCachingManager(),
            getReproScreenshotsDirectory()
        )
    }

    @Synchronized
    fun getCachingManager(): TerminationsCachingManager {
        val className = TerminationsCachingManager::class.toString()

        val cachingManager: TerminationsCachingManager

        val cachedCachingManager = getCachedInstance(className)
        if (cachedCachingManager != null) {
            cachingManager = cachedCachingManager as TerminationsCachingManager
        } else {
            cachingManager = DefaultTerminationsCachingManager()
            cacheInstance(className, cachingManager)
        }
        return cachingManager
    }

    fun getCrashSettings(): CrashSettings = CrashSettings.getInstance()

    @Synchronized
    fun getNetworkJob(): InstabugNetworkJob {
        // The key comes from the InstabugNetworkJob type while the stored value is a
        // TerminationsSyncJob, so lookups go by the returned type rather than the concrete class.
        val className = InstabugNetworkJob::class.toString()

        val networkJob: InstabugNetworkJob

        val cachedNetworkJob = getCachedInstance(className)
        if (cachedNetworkJob != null) {
            networkJob = cachedNetworkJob as InstabugNetworkJob
        } else {
            networkJob = TerminationsSyncJob()
            cacheInstance(className, networkJob)
        }
        return networkJob
    }

    @Synchronized
    fun getNetworkManager(): NetworkManager {
        // Held only weakly, so once no caller keeps the manager, the next call constructs a fresh
        // NetworkManager.
        val className = NetworkManager::class.toString()

        val networkManager: NetworkManager

        val cachedNetworkManager = getCachedInstance(className)
        if (cachedNetworkManager != null) {
            networkManager = cachedNetworkManager as NetworkManager
        } else {
            networkManager = NetworkManager()
            cacheInstance(className, networkManager)
        }
        return networkManager
    }

    fun getAppContext(): Context = CommonsLocator.getAppCtx()

    fun getOrderedExecutor(): OrderedExecutorService = orderedExecutorLazy.value

    fun getCrashesCacheDirectory(): SessionCacheDirectory = CommonsLocator.getCrashesCacheDir()

    /**
     * First call builds the TerminationsFileCache over getCrashesCacheDirectory, and later calls
     * return that same instance.
     */
    fun getFileCacheDirectory(): FileCacheDirectory = fileCacheDirectoryLazy.value

    fun getReproScreenshotsDirectory(): WatchableSpansCacheDirectory = CommonsLocator.getReproScreenshotsCacheDir()

    /**
     * Returns the defaults object, which is separate from the TerminationsConfigurationImpl handed
     * out by getConfigurations. Each of the two is built lazily once.
     */
    fun getTerminationsConfiguration(): TerminationsConfiguration = configurationLazy.value

    fun getConfigurations(): ConfigurationsListener = configurationsLazy.value

    /**
     * Pass-through to the core service locator, with no caching in this object.
     */
    fun getHubDataWatcher(): DataWatcher = CoreServiceLocator.getHubDataWatcher()
}
