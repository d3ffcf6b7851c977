package com.instabug.apm.screenloading.di

import android.os.Handler
import android.os.Looper
import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.handler.CpScreenLoadingHandler
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandler
import com.instabug.apm.screenloading.manager.ScreenLoadingFeature
import com.instabug.apm.screenloading.manager.ScreenLoadingManager
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.screenloading.repo.ScreenLoadingRepoFactory
import com.instabug.apm.screenloading.validator.EndScreenLoadingValidator
import com.instabug.apm.screenloading.validator.UiTraceMetricsValidator
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Builds the screen loading parts; each start replaces the manager.
 */
object ScreenLoadingDependencies {
    /** The configuration that tells which screen loading APIs may run. */
    @JvmStatic
    fun getAPMScreenLoadingConfiguration(): ApmConfiguration = ApmDependencies.getApmConfigurationProvider()

    /** Lets a screen's loading be cached only with all its stages. */
    @JvmStatic
    fun getStagesValidator(): Validator<ScreenLoadingCache> = UiTraceMetricsValidator()

    /** Runs the screen loading work in order. */
    @JvmStatic
    val executor: Executor = KeyedExecutorService("screen-loading-executor", PoolProvider.getInstance().orderedExecutor)

    /**
     * Volatile, so the settings handler sees the manager that start set last.
     */
    @Volatile
    private var manager: ScreenLoadingFeature? = null

    /** The manager of the app the SDK runs in now. */
    @JvmStatic
    fun getScreenLoadingManager(): ScreenLoadingFeature? = manager

    /** The handlers on the activity callbacks, which the next start takes off. */
    private val handlers = CopyOnWriteArrayList<ActivityCallbacks>()
    /**
     * Guarded by the service locator lock; keeps the settings handler from being added twice.
     */
    private var joined = false

    /**
     * Joins screen loading to the APM start: the screen loading settings, and a manager for this
     * app, which starts the feature if it is enabled (the last app's handlers are taken off first).
     */
    fun start() {
        // The lock makes concurrent starts add the settings handler once and set the manager in
        // turn.
        val manager = synchronized(ApmDependencies.getServiceLocatorLock()) {
            if (!joined) {
                joined = true
                ApmDependencies.getConfigurationHandlers().add(configurationHandler)
            }
            // Queued on the screen loading executor, behind the work already queued there.
            executor.execute {
                // Handlers made later add themselves to the list, so the next start removes them
                // too.
                handlers.forEach(UiTraceServiceLocator.getActivityCallbacksTracker()::removeCallback)
                handlers.clear()
            }
            createManager().also { manager = it }
        }
        // Called outside the lock, so the manager's start does not hold it.
        manager.onSdkStart()
    }

    private fun createManager(): ScreenLoadingFeature {
        // One configuration and logger shared by every handler of this manager.
        val configuration = getAPMScreenLoadingConfiguration()
        val logger = ApmDependencies.getApmLogger()
        // SettingsManager must exist when the manager is made; the context only when its provider
        // is called.
        return ScreenLoadingManager(
            configurationProvider = configuration,
            executor = executor,
            settingsManager = SettingsManager.getInstance()!!,
            nativeScreenLoadingHandlerFactoryProvider = {
                ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepo> { repo ->
                    NativeScreenLoadingHandler(executor, { Handler(Looper.getMainLooper()) }, configuration, repo, logger)
                        .also(handlers::add)
                }
            },
            cpScreenLoadingHandlerProvider = { CpScreenLoadingHandler(executor, ApmDependencies::getUiTraceCacheHandler).also(handlers::add) },
            compositeApmUiTraceActivityCallbacks = UiTraceServiceLocator.getActivityCallbacksTracker(),
            nativeScreenLoadingRepoFactory = ScreenLoadingRepoFactory(),
            cacheHandler = ApmDependencies.getUiTraceCacheHandler(),
            logger = logger,
            contextProvider = { ApmDependencies.getContext()!! },
            endScreenLoadingValidatorProvider = { EndScreenLoadingValidator(configuration, logger) },
        )
    }

    /**
     * Takes the "screen_loading" part of the APM settings (available when its "enabled" is true),
     * then has the manager start or stop the feature as it is now enabled or not.
     */
    private val configurationHandler = object : ConfigurationHandler {
        // A missing section or enabled key makes the feature unavailable.
        override fun parseConfigurations(jsonObject: JSONObject?) {
            getAPMScreenLoadingConfiguration().setScreenLoadingFeatureAvailable(
                jsonObject?.optJSONObject("screen_loading")?.optBoolean("enabled", false) == true
            )
            // Does nothing before the first start.
            manager?.refreshFeatureState()
        }

        override fun reset() {
            // Back to the default screen loading settings; the manager then updates the feature.
            getAPMScreenLoadingConfiguration().resetScreenLoadingConfigurations()
            manager?.refreshFeatureState()
        }
    }
}
