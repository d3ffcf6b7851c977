package com.instabug.apm.uitrace.di

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.instabug.apm.cache.model.SessionUiTraceCounts
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher
import com.instabug.apm.networking.mapping.sessions.SessionMapping
import com.instabug.apm.networking.mapping.uitrace.UiTraceMapper
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import com.instabug.apm.uitrace.activitycallbacks.LegacyActivityCallbacks
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.handler.NativeUiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandler
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandlerImpl
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandlerImpl
import com.instabug.apm.uitrace.manager.UiTraceManager
import com.instabug.apm.uitrace.manager.UiTraceManagerImpl
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.repo.UiTraceRepositoryImpl
import com.instabug.apm.uitrace.uihangs.UiHangsCalculatorImpl
import com.instabug.apm.uitrace.uihangs.UiHangsDetector
import com.instabug.apm.uitrace.uihangs.UiHangsDetectorImpl
import com.instabug.apm.uitrace.uihangs.UiHangsMonitor
import com.instabug.apm.uitrace.uihangs.UiHangsMonitorFactory
import com.instabug.apm.uitrace.uihangs.UiHangsMonitorImpl
import com.instabug.apm.uitrace.UiTrace
import com.instabug.apm.uitrace.UiTraceConfigurationHandler
import com.instabug.apm.uitrace.UiTraceFactory
import com.instabug.apm.uitrace.UiTraceSessionMapper
import com.instabug.apm.uitrace.WebViewTraceHandlerFactory
import com.instabug.apm.util.powermanagement.BatteryLevelListener
import com.instabug.apm.util.powermanagement.PowerSaveModeListener
import com.instabug.apm.webview.di.WebViewTraceServiceLocator
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/**
 * Service locator for UI trace related components.
 *
 * Implements thread-safe lazy initialization, with weak references for some of the held
 * dependencies.
 */
object UiTraceServiceLocator {

    /** The shared activity callbacks tracker, created on first use. */
    @Volatile
    private var activityCallbacksTracker: ActivityCallbacksDispatcher? = null

    @Volatile
    private var manager: UiTraceManager? = null

    /**
     * The activity callbacks handler for the current device.
     *
     * Chosen by the device's SDK version: on API level 16 or above it uses the tracker, on older
     * devices it uses [LegacyActivityCallbacks].
     */
    @JvmStatic
    val activityCallbacks: ActivityCallbacks =
        when (isLegacyDevice()) {
            // Evaluated once, when the object is first loaded. The device check cannot change
            // after that.
            true -> LegacyActivityCallbacks()
            // This runs during object initialization, so `activityCallbacksTracker` must be
            // declared above this property. Otherwise its backing field would not yet be set, and
            // the tracker could be created again and overwritten.
            false -> getActivityCallbacksTracker()
        }

    /** Single-thread executor used to serialize UiTrace processing. */
    private val uiTracesExecutor: Lazy<Executor> = lazy {
        // One thread keeps UI trace work in submission order. The detector, handlers and manager
        // all share this executor, so their tasks never run concurrently with each other.
        KeyedExecutorService(
            "ui-traces-ordered-executor",
            PoolProvider.getInstance().orderedExecutor,
        )
    }

    /**
     * Returns the dedicated single-thread executor used to serialize UiTrace processing.
     */
    @JvmStatic
    fun getUiTracesExecutor(): Executor = uiTracesExecutor.value

    /**
     * Shared UI trace repository, created on first use together with its session-aware handler.
     */
    @Volatile
    private var _uiTraceRepository: UiTraceRepository? = null
    /**
     * Double-checked under the shared service-locator lock. Every handler and manager built here
     * gets one repository instance.
     */
    private fun getUiTraceRepository(): UiTraceRepository =
        _uiTraceRepository ?: synchronized(ApmDependencies.getServiceLocatorLock()) {
            // The repository is only assigned after it is fully built. Other threads reading the
            // volatile field never see a half-built one.
            _uiTraceRepository ?: createUiTraceRepository().also {
                _uiTraceRepository = it
            }
        }

    /**
     * Returns whether the current device is legacy (below API level 16).
     */
    private fun isLegacyDevice(): Boolean = BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.JELLY_BEAN

    /**
     * Returns the UI trace manager (null on legacy devices).
     */
    @JvmStatic
    fun getUiTraceManager(): UiTraceManager? {
        // Copied into a local so the volatile field is read once on the fast path.
        var mgr = manager
        if (mgr == null) {
            synchronized(ApmDependencies.getServiceLocatorLock()) {
                mgr = manager
                // This is the second check under the shared lock. Another thread may have built
                // the manager while this one waited.
                if (mgr == null) {
                    mgr = when (isLegacyDevice()) {
                        true -> null

                        false -> createUiTraceManager()
                    }
                    // On legacy devices nothing is cached. Every call then takes the lock and
                    // returns null again.
                    if (mgr != null) {
                        manager = mgr
                    }
                }
            }
        }
        return mgr
    }

    /**
     * Creates the default UI trace manager with repository and app/executor wiring.
     */
    private fun createUiTraceManager(): UiTraceManager {
        // The manager uses the same shared tracker as `activityCallbacks` on non-legacy devices,
        // not a fresh instance.
        val tracker = getActivityCallbacksTracker()
        return UiTraceManagerImpl(
            compositeApmUiTraceActivityCallbacks = tracker,
            nativeAutomaticUiTraceHandlerProvider = UiTraceActivityCallbacksProvider(),
            cpAutomaticUiTraceHandlerProvider = UiTraceHandlerProvider(),
            // No handler of custom UI traces is part of this program.
            customUiTracesHandlerActivityCallbacksProvider = Provider { null },
            configurationProvider = ApmDependencies.getApmConfigurationProvider(),
            executor = getUiTracesExecutor(),
            repo = getUiTraceRepository(),
            internalTrackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
            deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
            settingsManager = SettingsManager.getInstance()!!,
            logger = ApmDependencies.getApmLogger(),
            contextProvider = Provider(ApmDependencies::getContext),
        )
    }

    @Volatile
    private var uiHangsDetector: UiHangsDetector? = null

    /**
     * Returns the shared UI hangs detector, creating it on first use.
     */
    fun getUiHangsDetector(): UiHangsDetector =
        uiHangsDetector ?: synchronized(ApmDependencies.getServiceLocatorLock()) {
            // The detector posts to the main looper and runs work on the ordered UI-traces
            // executor. Only one detector exists per process.
            uiHangsDetector ?: createUiHangsDetector().also {
                uiHangsDetector = it
            }
        }

    /**
     * Each call builds a new monitor, but all monitors share the one detector. Each monitor also
     * gets its own UiHangsCalculatorImpl.
     */
    fun createUiHangsMonitor(): UiHangsMonitor =
        UiHangsMonitorImpl(
            configStateProvider = ApmDependencies.getApmConfigurationProvider(),
            uiHangsDetector = getUiHangsDetector(),
            uiHangsCalculator = UiHangsCalculatorImpl(),
        )

    /**
     * Creates a UI hangs detector instance.
     */
    private fun createUiHangsDetector(): UiHangsDetectorImpl =
        UiHangsDetectorImpl(
            handler = Handler(Looper.getMainLooper()),
            executor = getUiTracesExecutor(),
            logger = ApmDependencies.getApmLogger(),
        )

    fun getUiTraceHandler(): UiTraceCacheSyncHandler? = handler

    /**
     * Only a weak reference is held. Once the factory is collected, the next call builds a new
     * one, so callers must not rely on getting the same instance back.
     */
    private var factoryRef: WeakReference<ParameterizedFactory<UiTrace, Long>>? = null

    /** Returns the UI trace factory, held weakly and recreated once collected. */
    fun getUiTraceFactory(): ParameterizedFactory<UiTrace, Long> = factoryRef?.get() ?: synchronized(ApmDependencies.getServiceLocatorLock()) {
        // The check is repeated inside the lock. Two threads that both saw a cleared reference
        // then build only one factory.
        factoryRef?.get() ?: createUiTraceFactory().also { factoryRef = WeakReference(it) }
    }

    /**
     * Builds UI trace factory, optionally injecting the WebView-related factory.
     */
    private fun createUiTraceFactory(): ParameterizedFactory<UiTrace, Long> =
        UiTraceFactory(
            webViewTraceHandlerFactory = createWebViewTraceFactory(),
            uiHangsMonitorFactory = UiHangsMonitorFactory(),
        )

    /** Returns the shared tracker for native Android UI traces. */
    internal fun getActivityCallbacksTracker(): ActivityCallbacksDispatcher =
        activityCallbacksTracker ?: synchronized(ApmDependencies.getServiceLocatorLock()) {
            // All lazily created singletons here use the same ApmDependencies lock. Creating one
            // inside another's creation relies on that lock being re-entrant; Kotlin's
            // synchronized is re-entrant.
            activityCallbacksTracker ?: createActivityCallbacksTracker().also {
                activityCallbacksTracker = it
            }
        }

    /**
     * The tracker is created with no arguments, so it holds no references to other locator state.
     */
    private fun createActivityCallbacksTracker(): ActivityCallbacksDispatcher {
        return ActivityCallbacksDispatcher()
    }

    /**
     * Returns the tracking handler used for cross-platform UiTrace updates.
     */
    @JvmName("createTrackingHandler")
    internal fun createTrackingHandler(): CrossPlatformUiTraceHandler = CrossPlatformUiTraceHandler(
        trackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
        executor = getUiTracesExecutor(),
        configurationProvider = ApmDependencies.getApmConfigurationProvider(),
        uiTraceRepo = getUiTraceRepository(),
        logger = ApmDependencies.getApmLogger(),
        deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
    )

    /**
     * Returns the handler used for native UiTrace activity callbacks.
     */
    fun createActivityCallbacksHandler(): ActivityCallbacks = NativeUiTraceHandler(
        executor = getUiTracesExecutor(),
        uiTraceRepo = getUiTraceRepository(),
        configurationProvider = ApmDependencies.getApmConfigurationProvider(),
        logger = ApmDependencies.getApmLogger(),
        deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
    )

    private var handlerRef: WeakReference<UiTraceCacheSyncHandler>? = null

    /** Returns the WebView handler factory (present only when the early current platform is native). */
    private fun createWebViewTraceFactory(): ParameterizedFactory<WebViewTraceHandler?, Long>? = when (
        SettingsManager
            .getInstance()
            ?.getEarlyCurrentPlatform(ApmDependencies.getContext())
    ) {
        // Only the native platform gets a WebView handler factory. Any other value yields null, and
        // UiTraceFactory receives no WebView factory.
        SettingsManager.PLATFORM_NATIVE -> WebViewTraceHandlerFactory(
            webViewTraceHandlerFactory = WebViewTraceServiceLocator::createHandler,
            webViewConfigurationProvider = WebViewTraceServiceLocator::getConfiguration,
            webViewTraceManagerProvider = WebViewTraceServiceLocator::getManager,
        )

        else -> null
    }

    /**
     * Creates the session-aware handler used by the UI trace repository.
     */
    private fun createUiTraceSessionHandler(): UiTraceWrapperHandlerImpl = UiTraceWrapperHandlerImpl(
        batteryLevelChangeBroadcastProvider = { batteryLevelListener },
        powerSaveModeBroadcastProvider = { powerSaveModeListener },
        webViewTraceManagerProvider = WebViewTraceServiceLocator::getManager,
        sessionHandler = currentSessionHandler,
    )

    /**
     * Creates a shared UiTraceRepository instance used by all UI trace handlers and managers.
     */
    private fun createUiTraceRepository(): UiTraceRepositoryImpl = UiTraceRepositoryImpl(
        handlerProvider = UiTraceMetricsHandlerProvider(),
        uiTraceWrapperFactoryProvider = UiTraceParameterizedFactoryProvider(),
        logger = ApmDependencies.getApmLogger(),
        uiTraceWrapperHandler = createUiTraceSessionHandler(),
    )

    /**
     * Read on each call: the handler held weakly is kept while it lives, and one is created for
     * the app's database when there is none (the start of another app drops the one held).
     */
    private val handler: UiTraceCacheSyncHandler?
        get() = handlerRef?.get() ?: run {
            synchronized(ApmDependencies.getServiceLocatorLock()) {
                handlerRef?.get() ?: createUiTraceHandler()?.also {
                    handlerRef = WeakReference(it)
                }
            }
        }

    /**
     * Creates the cache sync handler. If the session metadata cache handler is unavailable,
     * keeps handler null so callers can safely no-op.
     */
    private fun createUiTraceHandler(): UiTraceCacheSyncHandler? {
        // With no session metadata cache handler (no database yet), nothing is built.
        val sessionMetaDataCacheHandler = ApmDependencies.getSessionMetaDataCacheHandler() ?: return null

        return UiTraceCacheSyncHandlerImpl(
            cacheHandler = ApmDependencies.getUiTraceCacheHandler(),
            metaDataCacheHandler = sessionMetaDataCacheHandler,
            configurationProvider = ApmDependencies.getApmConfigurationProvider(),
            logger = ApmDependencies.getApmLogger(),
        )
    }

    @Volatile
    private var batteryLevelListener: BatteryLevelListener? = null

    @Volatile
    private var powerSaveModeListener: PowerSaveModeListener? = null

    /** The session handler of the app that APM runs in now. */
    private val currentSessionHandler = object : SessionHandler {
        override fun getCurrentSession() = ApmDependencies.getSessionHandler().currentSession
        override fun getCurrentSessionId() = ApmDependencies.getSessionHandler().currentSessionId
        override fun getPreviousSessionId(sessionId: String) = ApmDependencies.getSessionHandler().getPreviousSessionId(sessionId)
    }

    private var joined = false

    /**
     * Joins UI traces to the APM start in [application]: its power listeners, the UI traces
     * settings, the session JSON and the manager, which tracks from now on.
     */
    fun start(application: Application) {
        synchronized(ApmDependencies.getServiceLocatorLock()) {
            batteryLevelListener = BatteryLevelListener(application)
            powerSaveModeListener = PowerSaveModeListener(application)
            handlerRef = null
            // The web view part of the factory follows the platform of the app that starts.
            factoryRef = null
            if (!joined) {
                joined = true
                ApmDependencies.getConfigurationHandlers()
                    .add(UiTraceConfigurationHandler(ApmDependencies.getApmConfigurationProvider(), Provider(::getUiTraceManager)))
                SessionMapping.mappers.add(UiTraceSessionMapper(UiTraceMapper()))
                SessionMapping.enrichers.add(SessionCacheEnricher { sessionId, model ->
                    model.uiTraces = ApmDependencies.getUiTraceCacheHandler().getUiTraces(sessionId)
                    val metaData = ApmDependencies.getSessionMetaDataCacheHandler()
                    val dropped = metaData?.getDroppedUiTracesCount(sessionId) ?: 0
                    model.sessionCounts = SessionUiTraceCounts(
                        model.uiTraces.orEmpty().size + dropped, 0,
                        metaData?.getWebViewTracesTotalCount(sessionId) ?: 0, metaData?.getWebViewTracesDroppedCount(sessionId) ?: 0,
                    )
                })
            }
        }
        getUiTraceManager()?.startTracking()
    }
}
