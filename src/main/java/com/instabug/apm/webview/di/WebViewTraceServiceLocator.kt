/*
 * Every cached part is built lazily on first request and reused after that. Each is built with a
 * double-checked read of its volatile field under one shared lock, and is left null while
 * something it needs is unavailable. The repository needs the saver, which needs the database, the
 * session metadata cache and the configuration, while the manager needs only the configuration.
 * start() drops the cached parts so they are rebuilt on next use, and it adds the settings handler
 * and the session JSON hooks only the first time it runs.
 */
package com.instabug.apm.webview.di

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.di.Provider
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.apm.networking.mapping.sessions.SessionMapping
import com.instabug.apm.webview.vital.WebVitalsBridge
import com.instabug.apm.webview.webview_trace.WebViewTraceMapper
import com.instabug.apm.webview.webview_trace.configuration.PreferencesWebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfigParser
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.flow.CompositeEventFlow
import com.instabug.apm.webview.webview_trace.flow.DurationEventFlow
import com.instabug.apm.webview.webview_trace.flow.SimpleStateEventFlow
import com.instabug.apm.webview.webview_trace.flow.StateMachineEventFlow
import com.instabug.apm.webview.webview_trace.handler.TraceAggregator
import com.instabug.apm.webview.webview_trace.handler.TraceSink
import com.instabug.apm.webview.webview_trace.handler.VitalsTraceListener
import com.instabug.apm.webview.webview_trace.handler.VitalsTraceRepository
import com.instabug.apm.webview.webview_trace.handler.WebViewEventTracker
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceRepository
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceSaver
import com.instabug.apm.webview.webview_trace.handler.WebViewTracesDatabaseHandler
import com.instabug.apm.webview.webview_trace.handler.WebViewsCacheHandler
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceCoordinator
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.apm.webview.webview_trace.model.VitalsMapper
import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel
import com.instabug.apm.webview.webview_trace.model.WebViewTraceModel
import com.instabug.apm.webview.webview_trace.util.UrlNormalizer
import com.instabug.apm.webview.webview_trace.util.WebViewSizeChecker
import com.instabug.library.map.Mapper
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Builds the web view traces' parts: their settings, the one repository of the traces in
 * progress, the handler of each UI trace's web views and the manager that hands them the web
 * views' callbacks. The parts tied to the app (its preferences and database) are made anew by
 * each start.
 */
internal object WebViewTraceServiceLocator {
    /**
     * Read from ApmDependencies on each use, so every synchronized block here locks on the object
     * it returns at that moment.
     */
    private val lock get() = ApmDependencies.getServiceLocatorLock()

    /** The web view traces' work runs here in order: vitals, registrations and ended traces. */
    private val tracesExecutor: ExecutorService by lazy { KeyedExecutorService("web-view-traces", PoolProvider.getInstance().orderedExecutor) }
    /**
     * Runs a task by posting it to the main thread through PoolProvider; each web view event
     * tracker receives this executor.
     */
    private val mainThreadExecutor = Executor(PoolProvider::postMainThreadTask)

    /**
     * The cached parts are volatile so that a thread reading them outside the lock sees a fully
     * built object; each is null until first built, and again after start().
     */
    @Volatile
    private var configuration: WebViewTraceConfiguration? = null

    @Volatile
    private var manager: WebViewTraceManager? = null

    @Volatile
    private var repository: WebViewTraceRepository? = null

    fun getExecutor(): ExecutorService = tracesExecutor

    /**
     * The fast unlocked read skips the lock once the part exists, and the second read under the
     * lock keeps two threads from both building it. Without a preference property factory the
     * result is null, and the next call tries again.
     */
    fun getConfiguration(): WebViewTraceConfiguration? = configuration ?: synchronized(lock) {
        configuration ?: ApmDependencies.getPreferencePropertyFactory()?.let {
            PreferencesWebViewTraceConfiguration(ApmDependencies.getApmConfigurationProvider(), ApmDependencies.getLimitConstraintApplier(), it)
        }?.also { configuration = it }
    }

    /**
     * Built only once a configuration exists; the saver and the logger are wrapped as providers
     * instead of being fetched here.
     */
    fun getManager(): WebViewTraceManager? = manager ?: synchronized(lock) {
        manager ?: getConfiguration()?.let {
            WebViewTraceCoordinator(it, ApmDependencies.getApmConfigurationProvider(), Provider(::getSaver), Provider(ApmDependencies::getApmLogger), tracesExecutor)
        }?.also { manager = it }
    }

    /** The handler of the web views shown in the UI trace [uiTraceId]. */
    fun createHandler(uiTraceId: Long): WebViewTraceHandler? {
        // A missing configuration, repository or context means no handler at all.
        val configuration = getConfiguration() ?: return null
        val repository = getRepository(configuration) ?: return null
        val context = ApmDependencies.getContext() ?: return null
        // The display metrics are read through a lambda on each size check instead of being
        // captured once; the factory lambda builds a new vitals listener on the shared repository
        // and executor each time it is called.
        return WebViewEventTracker(
            uiTraceId, repository, WebViewSizeChecker({ context.resources.displayMetrics }, configuration), WebVitalsBridge(),
            { VitalsTraceListener(it, repository, tracesExecutor) }, tracesExecutor, mainThreadExecutor, UrlNormalizer(),
        )
    }

    /**
     * Builds a new database handler on every call; returns null without a database manager.
     */
    private fun getCacheHandler(): WebViewsCacheHandler? =
        ApmDependencies.getDatabaseManager()?.let { WebViewTracesDatabaseHandler(it, ApmDependencies.getApmLogger()) }

    /**
     * Builds a new saver on every call; returns null if any of its three inputs is missing.
     */
    private fun getSaver(): TraceSink? {
        val cacheHandler = getCacheHandler() ?: return null
        val metaDataCacheHandler = ApmDependencies.getSessionMetaDataCacheHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        return WebViewTraceSaver(cacheHandler, metaDataCacheHandler, configuration, ApmDependencies.getApmLogger())
    }

    /**
     * The argument is used only when the repository is first built; later calls return the cached
     * repository whatever configuration is passed.
     */
    private fun getRepository(configuration: WebViewTraceConfiguration): WebViewTraceRepository? = repository ?: synchronized(lock) {
        repository ?: getSaver()?.let { sink ->
            VitalsTraceRepository(configuration, sink, { createAggregator(configuration) }, Mapper(::toCacheModel), HashMap())
        }?.also { repository = it }
    }

    /** The vitals rule comes first, as it rejects no event, and also tells whether vitals are taken. */
    private fun createAggregator(configuration: WebViewTraceConfiguration): TraceAggregator {
        val vitalsFlow = SimpleStateEventFlow()
        // Each call builds new flow objects, so the aggregators made here share no flow state.
        return TraceAggregator(CompositeEventFlow(listOf(vitalsFlow, StateMachineEventFlow(), DurationEventFlow(configuration))), vitalsFlow)
    }

    /** A finished trace as it is stored: from its first event to its last, in µs. */
    private fun toCacheModel(trace: WebViewTraceModel): WebViewCacheModel? {
        // A trace with no first event, no last event or no URL is dropped as null.
        val first = trace.firstEventTimeCapture ?: return null
        val last = trace.lastEventTimeCapture ?: return null
        // The start is the first event's timestamp, and the duration is the gap between the two
        // microTime values: a first event at 1000 µs and a last at 4500 µs give 3500. A null
        // fullScreen counts as false.
        return WebViewCacheModel(
            trace.url ?: return null, first.timeStampMicro, last.microTime - first.microTime, trace.fullScreen == true,
            VitalsMapper.getMapper().map(trace.vitals),
        )
    }

    /**
     * The parser is applied first so that refreshState sees the new or reset settings; either step
     * is skipped when its part cannot be built.
     */
    private val configurationHandler = object : ConfigurationHandler {
        private fun parser() = getConfiguration()?.let(::WebViewTraceConfigParser)

        override fun parseConfigurations(jsonObject: JSONObject?) {
            parser()?.parseConfigurations(jsonObject)
            getManager()?.refreshState()
        }

        override fun reset() {
            parser()?.reset()
            getManager()?.refreshState()
        }
    }

    /**
     * No cache handler, or no stored traces for the id, gives an empty list.
     */
    private fun tracesOf(uiTraceId: Long) = getCacheHandler()?.getTracesByUiTraceId(uiTraceId).orEmpty()

    /** Each UI trace in a session's JSON holds its web view traces. */
    private val sessionMapper = object : SessionJsonMapper {
        override fun map(model: SessionCacheModel, sessionJsonObject: JSONObject) {
            // A session whose JSON lacks a "uis" object with a "uil" array is left unchanged.
            val uiTraces = sessionJsonObject.optJSONObject("uis")?.optJSONArray("uil") ?: return
            // Entries are matched by index, so the model's UI traces and the JSON array must be in
            // the same order; a position with no JSON object there is skipped.
            model.uiTraces?.forEachIndexed { index, uiTrace ->
                uiTraces.optJSONObject(index)?.put("wv", WebViewTraceMapper().map(tracesOf(uiTrace.id)))
            }
        }
    }

    /**
     * Read and set only inside the locked start(), so the hooks below are added just once however
     * often start() runs.
     */
    private var joined = false

    /** Joins web view traces to the APM start: the settings, and the traces in the session JSON. */
    fun start() = synchronized(lock) {
        // Clearing the cached parts makes the next getter rebuild each one from the current
        // preferences and database.
        configuration = null
        manager = null
        repository = null
        if (!joined) {
            joined = true
            ApmDependencies.getConfigurationHandlers().add(configurationHandler)
            // Gathers the web view traces of every UI trace in the session into one flat list on
            // the model.
            SessionMapping.enrichers.add(SessionCacheEnricher { _, model -> model.webViewTraces = model.uiTraces?.flatMap { tracesOf(it.id) } })
            SessionMapping.mappers.add(sessionMapper)
        }
    }
}
