/*
 * Keeps APM's shared objects in one object guarded by a single lock and runs the APM start. start
 * does its one-time steps (subscribing to core events, starting the app-state dispatcher, adding
 * the network-interception handler) behind a flag. On every call it rebuilds the database-backed
 * session, session-count and fragment handlers, swaps the launch tracker and activity forwarder
 * registered on the application, and starts the feature locators. Core events then reach
 * onCoreEvent, which passes fetched features to the configuration handler and opens an APM session
 * for each core session. The getters return either these stored objects, which are null until the
 * first start, or a new object on each call.
 */
package com.instabug.apm.di

import android.app.Application
import android.content.Context
import com.instabug.apm.appStateDispacher.AppStateDispatcher
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.cache.handler.experiment.ExperimentCacheHandler
import com.instabug.apm.cache.handler.experiment.ExperimentsMapper
import com.instabug.apm.cache.handler.experiment.SqliteExperimentCache
import com.instabug.apm.cache.handler.fragments.FragmentSpansDatabaseHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler
import com.instabug.apm.cache.handler.session.SessionMetaDataDatabaseHandler
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.ApmConfigurationHandler
import com.instabug.apm.configuration.ApmConfigurationImpl
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.apm.configuration.PreferencesPropertyFactory
import com.instabug.apm.configuration.ReadOncePreferencePropertyFactory
import com.instabug.apm.handler.fragment.FragmentSpansHandler
import com.instabug.apm.handler.fragment.FragmentSpansHandlerImpl
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.handler.session.SessionHandlerImpl
import com.instabug.apm.lifecycle.AppLaunchCacheBuilder
import com.instabug.apm.lifecycle.AppLaunchTracker
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.networking.mapping.sessions.SessionMapping
import com.instabug.apm.networkinterception.di.NetworkInterceptionServiceLocator
import com.instabug.apm.preferences.getSharedPreferences
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.cache.handler.uitrace.UiTraceDatabaseHandler
import com.instabug.apm.uitrace.activitycallbacks.ActivityLifecycleForwarder
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.apm.screenloading.di.ScreenLoadingDependencies
import com.instabug.apm.util.device.ActivityDeviceStateProvider
import com.instabug.apm.webview.di.WebViewTraceServiceLocator
import com.instabug.library.Instabug
import com.instabug.library.SpanIDProvider
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.LimitConstraintApplier
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * The APM service locator: the parts that all APM areas share, and the APM start. The parts tied
 * to the app the SDK runs in (its database, sessions, launches) are made anew by each start with
 * another app.
 */
object ApmDependencies {
    /**
     * Held by start for its whole run and handed out by getServiceLocatorLock, so other code can
     * wait until a start has finished.
     */
    private val lock = Any()
    private val logger = InternalLogger()
    private val configuration: ApmConfiguration = ApmConfigurationImpl()
    /**
     * The same list object is given to apmConfigurationHandler and returned as a mutable list by
     * getConfigurationHandlers, so handlers added later are seen by it. Copy-on-write lets the
     * list be iterated while other threads add to it.
     */
    private val configurationHandlers = CopyOnWriteArrayList<ConfigurationHandler>()
    /**
     * Its events go through an executor wrapper keyed "apm-app-state".
     */
    private val appStateDispatcher = AppStateDispatcher(orderedExecutor("apm-app-state"))
    private val apmConfigurationHandler = ApmConfigurationHandler(configuration, configurationHandlers)

    /**
     * Replaced on each start and read through getAppLaunchIdProvider from other threads, so reads
     * need the latest write.
     */
    @Volatile
    private var appLaunchId = UUID.randomUUID().toString()
    private var sessionHandler: SessionHandlerImpl? = null
    private var sessionMetaDataCacheHandler: SessionMetaDataCacheHandler? = null
    private var fragmentSpansHandler: FragmentSpansHandler? = null
    private var appLaunchTracker: AppLaunchTracker? = null
    /**
     * Read and written only under lock inside start.
     */
    private var started = false

    /** Starts APM in [application]; the SDK's start calls it before it starts the session. */
    @JvmStatic
    fun start(application: Application) = synchronized(lock) {
        // Subscribing, starting to listen and adding the handler happen once only; a second start
        // would otherwise deliver each core event twice and list the network handler twice.
        if (!started) {
            started = true
            IBGCoreEventSubscriber.subscribe(::onCoreEvent)
            appStateDispatcher.startListening()
            configurationHandlers.add(NetworkInterceptionServiceLocator.configurationHandler)
        }
        // Everything from here on runs on every start, so the app-bound handlers always use the
        // current DatabaseManager instance.
        val databaseManager = DatabaseManager.getInstance()
        appLaunchId = UUID.randomUUID().toString()
        sessionHandler = SessionHandlerImpl(databaseManager, logger)
        // One session-count handler is both stored for getSessionMetaDataCacheHandler and given to
        // the fragment spans handler, so both work on the same object.
        val metaDataCacheHandler = SessionMetaDataDatabaseHandler(databaseManager, logger).also { sessionMetaDataCacheHandler = it }
        // The one database handler fills both of the first two parameters of
        // FragmentSpansHandlerImpl.
        fragmentSpansHandler = FragmentSpansDatabaseHandler(databaseManager, configuration, logger).let {
            FragmentSpansHandlerImpl(it, it, metaDataCacheHandler, configuration, logger)
        }
        // The previous tracker is removed before the new one is added, so the application never
        // calls two trackers for the same activity event.
        appLaunchTracker?.let(application::unregisterActivityLifecycleCallbacks)
        appLaunchTracker = AppLaunchTracker(AppLaunchCacheBuilder(), configuration)
            .also(application::registerActivityLifecycleCallbacks)
        AppFlowServiceLocator.start()
        ComposeSpansLocator.start()
        // Swapped the same way as the launch tracker, and registered before UiTraceServiceLocator
        // starts.
        activityLifecycleForwarder?.let(application::unregisterActivityLifecycleCallbacks)
        activityLifecycleForwarder = ActivityLifecycleForwarder(UiTraceServiceLocator.activityCallbacks)
            .also(application::registerActivityLifecycleCallbacks)
        UiTraceServiceLocator.start(application)
        ScreenLoadingDependencies.start()
        WebViewTraceServiceLocator.start()
    }

    /**
     * Runs for every core event after the first start. A session start that arrives before
     * sessionHandler is set, or while no core session is running, opens no APM session; all other
     * event types are ignored.
     */
    private fun onCoreEvent(event: IBGSdkCoreEvent) {
        when (event) {
            is IBGSdkCoreEvent.FeaturesFetched -> apmConfigurationHandler.onFeaturesFetched(event.response)
            is IBGSdkCoreEvent.Session.SessionStarted ->
                InstabugCore.getRunningSession()?.let { sessionHandler?.startSession(it) }
            else -> Unit
        }
    }

    /**
     * Each call makes a new keyed wrapper around the pool's shared ordered executor.
     */
    private fun orderedExecutor(key: String) = KeyedExecutorService(key, PoolProvider.getInstance().orderedExecutor)

    @JvmStatic
    fun getServiceLocatorLock(): Any = lock

    @JvmStatic
    fun getContext(): Context? = Instabug.getApplicationContext()

    @JvmStatic
    fun getApmLogger(): InternalLogger = logger

    @JvmStatic
    fun getApmConfigurationProvider(): ApmConfiguration = configuration

    /** The APM configuration of a cross-platform app, or null in a native one. */
    @JvmStatic
    fun getCPAPMConfiguration(): ApmConfiguration? = configuration.takeIf {
        // Null when SettingsManager has no instance or the platform is not known yet, and then the
        // result is null as in a native app.
        val platform = SettingsManager.getInstance()?.getEarlyCurrentPlatform(getContext())
        platform != null && platform != SettingsManager.PLATFORM_NATIVE
    }

    /** Each area's handler of its part of the APM configuration. */
    @JvmStatic
    fun getConfigurationHandlers(): MutableList<ConfigurationHandler> = configurationHandlers

    /**
     * A new wrapper on each call, always with the key "apm-background".
     */
    @JvmStatic
    fun getBackgroundExecutor(): Executor = orderedExecutor("apm-background")

    @JvmStatic
    fun getAppStateDispatcher(): AppStateDispatcher = appStateDispatcher

    /**
     * spanId reads appLaunchId on every access, so a provider taken before a later start reports
     * the newer launch id.
     */
    @JvmStatic
    fun getAppLaunchIdProvider(): SpanIDProvider = object : SpanIDProvider {
        override val spanId get() = appLaunchId
    }

    /**
     * Null while the SDK is disabled, so callers skip database work then.
     */
    @JvmStatic
    fun getDatabaseManager(): DatabaseManager? = if (Instabug.isEnabled()) DatabaseManager.getInstance() else null

    /**
     * Null when there are no APM shared preferences to read from.
     */
    @JvmStatic
    fun getPreferencePropertyFactory(): PreferencePropertyFactory? = getSharedPreferences()?.let(::PreferencesPropertyFactory)

    /**
     * A new instance on each call.
     */
    @JvmStatic
    fun getLimitConstraintApplier() = LimitConstraintApplier()

    /**
     * Before the first start this returns a new, unstored handler on each call, whose current
     * session is null.
     */
    @JvmStatic
    fun getSessionHandler(): SessionHandler = sessionHandler ?: SessionHandlerImpl(DatabaseManager.getInstance(), logger)

    /** The one handler of the session counts, so that each area's counting waits for the others'. */
    @JvmStatic
    fun getSessionMetaDataCacheHandler(): SessionMetaDataCacheHandler? = sessionMetaDataCacheHandler?.takeIf { Instabug.isEnabled() }

    /**
     * A new cache on each call; null while the SDK is disabled.
     */
    @JvmStatic
    fun getExperimentCacheHandler(): ExperimentCacheHandler? =
        getDatabaseManager()?.let { SqliteExperimentCache(it, logger, ExperimentsMapper()) }

    /**
     * Null until the first start.
     */
    @JvmStatic
    fun getFragmentSpansHandler(): FragmentSpansHandler? = fragmentSpansHandler

    /** The JSON of the stored APM session [sessionId], as each area writes its part. */
    @JvmStatic
    fun getSessionJson(sessionId: String): JSONObject? = sessionHandler?.getSession(sessionId)?.let(SessionMapping::toJson)

    /**
     * Null until the first start; after a new start it returns the new tracker, whose launches
     * list starts empty.
     */
    internal fun getAppLaunchTracker(): AppLaunchTracker? = appLaunchTracker

    /** Values read from the APM preferences once, when made: what is written later is for the next run. */
    @JvmStatic
    fun getSecondaryPreferencePropertyFactory(): PreferencePropertyFactory? =
        getSharedPreferences()?.let(::ReadOncePreferencePropertyFactory)
    /** Hands the host app's activity lifecycle to the APM features' activity callbacks. */
    private var activityLifecycleForwarder: ActivityLifecycleForwarder? = null

    /**
     * A new provider on each call.
     */
    @JvmStatic
    fun getDeviceStateProvider() = ActivityDeviceStateProvider()

    /**
     * A new handler on each call; unlike getDatabaseManager, this one does not check whether the
     * SDK is enabled.
     */
    @JvmStatic
    fun getUiTraceCacheHandler(): UiTraceCacheHandler = UiTraceDatabaseHandler(DatabaseManager.getInstance(), configuration, logger)
}
