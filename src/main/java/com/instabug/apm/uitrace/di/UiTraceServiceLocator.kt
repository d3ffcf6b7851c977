package com.instabug.apm.uitrace.di

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.di.DefaultUiTraceDependencies
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import com.instabug.apm.uitrace.activitycallbacks.ModernActivityCallbacks
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.handler.NativeUiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandler
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandlerImpl
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandlerImpl
import com.instabug.apm.uitrace.manager.UiTraceManager
import com.instabug.apm.uitrace.manager.UiTraceManagerImpl
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.repo.UiTraceRepositoryImpl
import com.instabug.apm.uitrace.uihangs.UiHangsDetector
import com.instabug.apm.uitrace.uihangs.UiHangsDetector2
import com.instabug.apm.uitrace.uihangs.UiHangsDetectorImpl
import com.instabug.apm.uitrace.uihangs.UiHangsFrameSource
import com.instabug.apm.uitrace.uihangs.UiHangsMonitor
import com.instabug.apm.uitrace.uihangs.UiHangsMonitorImpl
import com.instabug.apm.uitrace.UiTraceFactory
import com.instabug.apm.uitrace.UiTraceFrameListener
import com.instabug.apm.uitrace.WebViewTraceHandlerFactory
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.Lazy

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
     * devices it uses [ModernActivityCallbacks].
     */
    @JvmStatic
    val activityCallbacks: ActivityCallbacks =
        when (isLegacyDevice()) {
            // Evaluated once, when the object is first loaded. The device check cannot change
            // after that.
            true -> ModernActivityCallbacks()
            // This runs during object initialization, so `activityCallbacksTracker` must be
            // declared above this property. Otherwise its backing field would not yet be set, and
            // the tracker could be created again and overwritten.
            false -> getActivityCallbacksTracker()
        }

    /** Single-thread executor used to serialize UiTrace processing. */
    private val uiTracesExecutor: Lazy<Executor> = lazy {
        // One thread keeps UI trace work in submission order. The detector, handlers and manager
        // all share this executor, so their tasks never run concurrently with each other.
        PoolProvider.getSingleThreadExecutor(
            "ui-traces-ordered-executor",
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
            trackers = tracker,
            activityCallbacksProvider = UiTraceActivityCallbacksProvider(),
            handlerProvider = UiTraceHandlerProvider(),
            lifecycleObserver = UiTraceLifecycleObserver(),
            configurationsProvider = ApmDependencies.getApmConfigurationProvider(),
            executor = getUiTracesExecutor(),
            repository = getUiTraceRepository(),
            instabugTrackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
            deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
            settingsManager = SettingsManager.getInstance(),
            logger = ApmDependencies.getApmLogger(),
            dependencies = DefaultUiTraceDependencies(),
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
     * gets its own UiHangsDetector2.
     */
    fun createUiHangsMonitor(): UiHangsMonitor =
        UiHangsMonitorImpl(
            configStateProvider = ApmDependencies.getApmConfigurationProvider(),
            uiHangsDetector = getUiHangsDetector(),
            uiHangsDetector2 = UiHangsDetector2(),
        )

    /**
     * Creates a UI hangs detector instance.
     */
    private fun createUiHangsDetector(): UiHangsDetectorImpl =
        UiHangsDetectorImpl(
            handler = Handler(Looper.getMainLooper()),
            executor = getUiTracesExecutor(),
            apmLoggy = ApmDependencies.getApmLogger(),
        )

    fun getUiTraceHandler(): UiTraceCacheSyncHandler? = handler

    /**
     * Only a weak reference is held. Once the factory is collected, the next call builds a new
     * one, so callers must not rely on getting the same instance back.
     */
    private var factoryRef: WeakReference<ParameterizedFactory>? = null

    /** Returns the UI trace factory, held weakly and recreated once collected. */
    fun getUiTraceFactory(): ParameterizedFactory = factoryRef?.get() ?: synchronized(ApmDependencies.getServiceLocatorLock()) {
        // The check is repeated inside the lock. Two threads that both saw a cleared reference
        // then build only one factory.
        factoryRef?.get() ?: createUiTraceFactory().also { factoryRef = WeakReference(it) }
    }

    /**
     * Builds UI trace factory, optionally injecting the WebView-related factory.
     */
    private fun createUiTraceFactory(): ParameterizedFactory =
        UiTraceFactory(
            webViewTraceHandlerFactory = createWebViewTraceFactory(),
            uiTraceFrameListener = UiTraceFrameListener(),
            uiHangsFrameSource = UiHangsFrameSource(),
        )

    /** Returns the shared tracker for native Android UI traces. */
    fun getActivityCallbacksTracker(): ActivityCallbacksDispatcher =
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
    fun createTrackingHandler(): CrossPlatformUiTraceHandler = CrossPlatformUiTraceHandler(
        instabugTrackingDelegate = InstabugInternalTrackingDelegate.getInstance(),
        executor = getUiTracesExecutor(),
        configurationProvider = ApmDependencies.getApmConfigurationProvider(),
        uiTraceRepository = getUiTraceRepository(),
        logger = ApmDependencies.getApmLogger(),
        deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
    )

    /**
     * Returns the handler used for native UiTrace activity callbacks.
     */
    fun createActivityCallbacksHandler(): ActivityCallbacks = NativeUiTraceHandler(
        executor = getUiTracesExecutor(),
        repository = getUiTraceRepository(),
        configurationsProvider = ApmDependencies.getApmConfigurationProvider(),
        logger = ApmDependencies.getApmLogger(),
        deviceStateProvider = ApmDependencies.getDeviceStateProvider(),
    )

    private var handlerRef: WeakReference<UiTraceCacheSyncHandler>? = null

    /** Returns the WebView handler factory (present only when the early current platform is 2). */
    private fun createWebViewTraceFactory(): ParameterizedFactory? = when (
        SettingsManager
            .getInstance()
            .getEarlyCurrentPlatform(ApmDependencies.getContext())
    ) {
        // Only platform value 2 gets a WebView handler factory. Any other value yields null, and
        // UiTraceFactory receives no WebView factory.
        2 -> WebViewTraceHandlerFactory(
            webViewTraceEventListenerFactory = ApmDependencies.getWebViewTraceEventListenerFactory(),
            webViewTraceListener = UiTraceWebViewListener(),
            timeProvider = UiTraceTimestampProvider(),
        )

        else -> null
    }

    /**
     * Creates the session-aware handler used by the UI trace repository.
     */
    private fun createUiTraceSessionHandler(): UiTraceWrapperHandlerImpl = UiTraceWrapperHandlerImpl(
        sessionTraceListener = SessionTraceListener(),
        viewTraceListener = UiTraceViewListener(),
        timeProvider = UiTraceTimestampProvider(),
        sessionHandler = ApmDependencies.getSessionHandler(),
    )

    /**
     * Creates a shared UiTraceRepository instance used by all UI trace handlers and managers.
     */
    private fun createUiTraceRepository(): UiTraceRepositoryImpl = UiTraceRepositoryImpl(
        uiTraceMetricsHandlerProvider = UiTraceMetricsHandlerProvider(),
        uiTraceParameterizedFactoryProvider = UiTraceParameterizedFactoryProvider(),
        logger = ApmDependencies.getApmLogger(),
        sessionHandler = createUiTraceSessionHandler(),
    )

    /**
     * Computed once, during object initialization, not on each call. `handlerRef` is declared
     * above, so it is still null here, and a handler is created at most once. A later call to
     * getUiTraceHandler returns this same value, or null, and never retries. The weak reference
     * does not keep the handler alive; this strong field does.
     */
    private val handler: UiTraceCacheSyncHandler? =
        handlerRef?.get() ?: run {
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
        // With no session metadata cache handler, nothing is built. The null then stays in
        // `handler` for the life of the process.
        val sessionMetaDataCacheHandler = ApmDependencies.getSessionMetaDataCacheHandler() ?: return null

        return UiTraceCacheSyncHandlerImpl(
            uiTraceCacheHandler = ApmDependencies.getUiTraceCacheHandler(),
            sessionMetaDataCacheHandler = sessionMetaDataCacheHandler,
            configurationsProvider = ApmDependencies.getApmConfigurationProvider(),
            logger = ApmDependencies.getApmLogger(),
        )
    }
}
