/*
 * Calls from the ScreenLoadingFeature interface mostly run as tasks on the executor, so enabling,
 * disabling, caching and recording keep the order they were submitted in. startFeature uses the
 * platform reported by settings to choose a path. It then creates, once, either a native repo with
 * a handler built on it or a cross-platform handler, and registers that handler with the activity
 * callbacks dispatcher. The three nullable fields are the shared state: recording and caching
 * calls act only on what is attached and do nothing while it is null. stopFeature unregisters
 * everything, nulls the fields and clears cached screen loadings.
 */
package com.instabug.apm.screenloading.manager

import android.content.Context
import com.instabug.apm.cache.handler.uitrace.UiTraceCacheHandler
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.sanitization.Validator
import com.instabug.apm.screenloading.handler.CpScreenLoadingHandler
import com.instabug.apm.screenloading.handler.NativeScreenLoadingHandler
import com.instabug.apm.screenloading.repo.ScreenLoadingRepo
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import com.instabug.apm.util.InternalLoggerUtils
import com.instabug.library.factory.Factory
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.settings.SettingsManager
import java.util.concurrent.Executor

/**
 * Owns the screen loading feature lifecycle: on the native platform it attaches a native repo
 * and handler, otherwise a cross-platform handler, and detaches them when disabled.
 */
internal class ScreenLoadingManager(
    private val configurationProvider: ApmConfiguration,
    private val executor: Executor,
    private val settingsManager: SettingsManager,
    private val nativeScreenLoadingHandlerFactoryProvider: Provider<ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepo>>,
    private val cpScreenLoadingHandlerProvider: Provider<CpScreenLoadingHandler>,
    private val compositeApmUiTraceActivityCallbacks: ActivityCallbacksDispatcher,
    private val nativeScreenLoadingRepoFactory: Factory<ScreenLoadingRepo>,
    private val cacheHandler: UiTraceCacheHandler,
    private val logger: InternalLogger,
    private val contextProvider: Provider<Context>,
    private val endScreenLoadingValidatorProvider: Provider<Validator<Unit>>,
) : ScreenLoadingFeature {

    /**
     * Set by attachNativeRepo and cleared together by releaseHandlers, so the handler, when
     * present, is bound to this repo instance.
     */
    private var nativeHandler: NativeScreenLoadingHandler? = null
    private var nativeRepo: ScreenLoadingRepo? = null
    /**
     * Volatile because stopCapture and recordCpTimings read it on the caller's thread, while
     * executor tasks assign it.
     */
    @Volatile
    private var cpHandler: CpScreenLoadingHandler? = null

    override fun onSdkStart() {
        // When screen loading is disabled at start, nothing is attached and every recording call
        // stays a no-op until refreshFeatureState enables it.
        executor.execute { startFeatureIfEnabled() }
    }

    private fun startFeatureIfEnabled() {
        if (configurationProvider.isScreenLoadingEnabled()) startFeature()
    }

    override fun refreshFeatureState() {
        // Repeated refreshes are harmless: the attach helpers' null checks keep a second enable
        // from registering another handler, and a disable with nothing attached only clears the
        // cache.
        executor.execute {
            if (configurationProvider.isScreenLoadingEnabled()) {
                startFeature()
            } else {
                stopFeature()
            }
        }
    }

    override fun startFeature() {
        // A failing provider or factory is logged, not thrown. If handler creation fails after the
        // repo was made, nativeRepo stays set and the next start retries only the handler.
        runCatching {
            // The native platform selects the native path; any other value takes the
            // cross-platform path.
            if (isNativePlatform()) {// if not crossPlatform, then it's native.
                attachNativeRepo()
            } else {
                attachCpHandler()
            }
        }.onFailure {
            InternalLoggerUtils.logError(logger, "Error while starting ScreenLoading feature", it)
        }
    }

    override fun stopCapture() {
        // Runs immediately on the caller's thread and leaves the handler registered; the native
        // path is untouched.
        cpHandler?.stop()
    }

    override fun cacheScreenLoadingTraces() {
        executor.execute {
            runCatching {
                // Whichever side is attached does the work and a null side is skipped; the repo
                // also empties its in-memory screens after caching them.
                nativeRepo?.cacheAllScreens()
                cpHandler?.cacheTraces()
            }.onFailure {
                InternalLoggerUtils.logError(logger, "An error occurred while caching screenLoading traces", it)
            }
        }
    }

    override fun captureEventTime(activityClass: Class<*>?, timeMetricCapture: EventTimeMetricCapture?) {
        executor.execute {
            // The validator is checked when the task runs, not when the call is made; a null
            // argument or a rejection drops the event silently.
            val isAllowed = isEndScreenLoadingAllowed()
            if (isAllowed && activityClass != null && timeMetricCapture != null) {
                nativeHandler?.reportEndScreenLoading(activityClass, timeMetricCapture)
            }
        }
    }


    override fun recordCpLoading(durationMs: Long?, uiTraceId: Long?) {
        executor.execute {
            val isAllowed = isEndScreenLoadingAllowed()
            // Needs both values plus validator approval; on the native path cpHandler is null, so
            // this records nothing.
            if (durationMs != null && uiTraceId != null && isAllowed) {
                cpHandler?.recordLoading(durationMs, uiTraceId)
            }
        }
    }

    /**
     * Unlike the other record calls, this runs on the caller's thread with no validator check.
     */
    override fun recordCpTimings(activityLoadTime: Long?, classLoadTime: Long?, screenLoadTime: Long?) {
        if (activityLoadTime != null && classLoadTime != null && screenLoadTime != null) {
            cpHandler?.recordTimings(activityLoadTime,classLoadTime,screenLoadTime)
        }
    }

    /**
     * The context is fetched on every check and the early platform value is compared with the
     * native constant.
     */
    private fun isNativePlatform() = settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == SettingsManager.PLATFORM_NATIVE

    /**
     * The provider is invoked on each call, so each check gets its validator afresh.
     */
    private fun isEndScreenLoadingAllowed() = endScreenLoadingValidatorProvider.invoke().validate(Unit)

    private fun attachCpHandler() {
        // The null check keeps one cross-platform handler registered with the dispatcher across
        // repeated starts.
        if (cpHandler == null) {
            val handler = cpScreenLoadingHandlerProvider.invoke()
            compositeApmUiTraceActivityCallbacks.addCallback(handler)
            cpHandler = handler
        }
    }

    private fun attachNativeRepo() {
        if (nativeRepo == null) {
            // The repo is created once and reused until releaseHandlers, so restarting does not
            // drop screens already tracked.
            nativeRepo = nativeScreenLoadingRepoFactory.create()
        }
        nativeRepo?.let { repo -> attachNativeHandler(repo) }
    }

    private fun attachNativeHandler(repo: ScreenLoadingRepo) {
        if (nativeHandler == null) {
            // The handler is built around the repo passed in, so handler events update the same
            // screens that cacheScreenLoadingTraces later caches.
            val handler = nativeScreenLoadingHandlerFactoryProvider.invoke().create(repo)
            compositeApmUiTraceActivityCallbacks.addCallback(handler)
            nativeHandler = handler
        }
    }

    private fun detachCpHandler() {
        // Unregistered before the field is nulled so the dispatcher stops delivering activity
        // events to a discarded handler.
        cpHandler?.let { compositeApmUiTraceActivityCallbacks.removeCallback(it) }
        cpHandler = null
    }

    private fun releaseHandlers() {
        // In-memory screens are discarded without being cached, unlike cacheScreenLoadingTraces.
        nativeHandler?.let { compositeApmUiTraceActivityCallbacks.removeCallback(it) }
        nativeRepo?.clearScreens()
        nativeHandler = null
        nativeRepo = null
    }

    /**
     * Cached screen loadings are cleared as well, so disabling discards data not yet synced; the
     * UI traces stay.
     */
    private fun stopFeature() {
        runCatching {
            releaseHandlers()
            detachCpHandler()
            cacheHandler.clearScreenLoadings()
        }.onFailure {
            InternalLoggerUtils.logError(logger, "Error while stopping screenLoading feature", it)
        }
    }
}
