/*
 * Lazily builds and caches the compose span components and wires them into APM start,
 * configuration updates and session mapping. The configuration and controller are held in volatile
 * fields and the handler through a weak reference. Each getter checks its field without locking,
 * then checks again under the shared service locator lock before creating, so concurrent callers
 * get one instance. A getter returns null when an ApmDependencies dependency it needs is missing,
 * and callers skip their work on null. start clears all three caches, so the next getController
 * builds a fresh chain of configuration, handler, repository, factory and controller.
 */
package com.instabug.apm.compose.compose_spans

import android.content.ContentValues
import android.database.Cursor
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfiguration
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationImpl
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfigurationParser
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansCacheHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansDatabaseHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansManager
import com.instabug.apm.compose.compose_spans.model.ComposableSpanParser
import com.instabug.apm.compose.compose_spans.model.ComposeSpanCaptures
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCounts
import com.instabug.apm.compose.compose_spans.model.transform.ComposeNameSanitizer
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpanCacheMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpanJsonArrayMapper
import com.instabug.apm.compose.compose_spans.model.transform.ComposeSpansContentValuesMapper
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher
import com.instabug.apm.networking.mapping.sessions.SessionJsonMapper
import com.instabug.apm.networking.mapping.sessions.SessionMapping
import com.instabug.library.factory.Factory
import com.instabug.library.map.Mapper
import com.instabug.library.parse.Parser
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

internal object ComposeSpansLocator {
    /**
     * Cleared by start; the next getConfiguration rebuilds it from the preference factories.
     */
    @Volatile
    private var configurationCache: ComposeConfiguration? = null

    /**
     * Held weakly, so once nothing else keeps the handler, getHandler builds a new one; the cached
     * controller and each repository hold it strongly.
     */
    @Volatile
    private var weakHandler: WeakReference<ComposeSpansHandler>? = null

    @Volatile
    private var controllerCache: ComposeSpansService? = null

    /**
     * The weak reference is stored only after all dependencies resolve; on any null nothing is
     * cached and the next call tries again.
     */
    private fun createHandler(): ComposeSpansManager? {
        val sessionMetaDataCacheHandler = ApmDependencies.getSessionMetaDataCacheHandler() ?: return null
        val cacheHandler = createCacheHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        val logger = ApmDependencies.getApmLogger()

        val handler = ComposeSpansManager(
            cacheHandler, sessionMetaDataCacheHandler, configuration, logger
        )
        weakHandler = WeakReference(handler)
        return handler
    }

    private fun createParser(): Parser<Cursor, List<ComposeSpansCacheModel>> {
        return ComposableSpanParser()
    }

    private fun createSpanMapper(): Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
        return ComposeSpansContentValuesMapper()
    }

    private fun createEventMapper(): Mapper<ComposeSpanCaptures, ComposeSpansCacheModel?> {
        return ComposeSpanCacheMapper()
    }

    private fun createNameSanitizer(): Mapper<String, String?> {
        val logger = ApmDependencies.getApmLogger()
        return ComposeNameSanitizer(
            150,
            logger
        )
    }

    /**
     * Resolving the factory first builds a repository, which resolves the handler and
     * configuration; getHandler below then returns that same handler, since the repository keeps
     * it reachable.
     */
    private fun createController(): ComposeSpansService? {
        val factory = getListenerFactory() ?: return null
        val configuration = getConfiguration() ?: return null
        val handler = getHandler() ?: return null
        val apmConfigurationProvider = ApmDependencies.getApmConfigurationProvider()
        val executor = getExecutor()

        val result = ComposeSpansController(
            apmConfigurationProvider, executor, factory, configuration, handler
        )
        controllerCache = result
        return result
    }

    private fun createConfiguration(): ComposeConfigurationImpl? {
        val preferences = ApmDependencies.getPreferencePropertyFactory() ?: return null
        val cachePreferences = ApmDependencies.getSecondaryPreferencePropertyFactory() ?: return null
        val apmConfigurationProvider = ApmDependencies.getApmConfigurationProvider()
        val applier = ApmDependencies.getLimitConstraintApplier()

        val result = ComposeConfigurationImpl(
            apmConfigurationProvider, applier, preferences, cachePreferences
        )
        configurationCache = result
        return result
    }

    /**
     * The configuration is passed as a function, so the array mapper reads whichever configuration
     * is cached when it maps, even after start resets the cache.
     */
    fun getJsonMapper(): Mapper<List<ComposeSpansCacheModel>?, JSONArray?> =
        ComposeSpanJsonArrayMapper(::getConfiguration)

    /**
     * Not cached: each call makes a new database handler over the shared database manager.
     */
    fun createCacheHandler(): ComposeSpansCacheHandler? {
        val databaseManager = ApmDependencies.getDatabaseManager() ?: return null
        val contentValuesMapper = createSpanMapper()
        val parser = createParser()
        val logger = ApmDependencies.getApmLogger()

        return ComposeSpansDatabaseHandler(
            databaseManager, contentValuesMapper, parser, logger
        )
    }

    fun getSessionEnricher(): SessionCacheEnricher? {
        val manager = getHandler() ?: return null
        return ComposeSpansSessionEnricher(manager)
    }

    /**
     * The fast path reads the volatile field unlocked; the second check under the lock stops two
     * threads from both creating a controller.
     */
    fun getController(): ComposeSpansService? {
        val instance = controllerCache
        if (instance != null) return instance

        val lock = ApmDependencies.getServiceLocatorLock()
        synchronized(lock) {
            return controllerCache ?: createController()
        }
    }

    /**
     * Not cached: each call makes a repository with its own empty pending span map, so events sent
     * to different repositories never pair.
     */
    fun getRepository(): ComposeSpansRepository? {
        val handler = getHandler() ?: return null
        val configuration = getConfiguration() ?: return null
        val sessionHandler = ApmDependencies.getSessionHandler() ?: return null

        return DefaultComposeSpansRepository(
            handler, sessionHandler, createEventMapper(), createNameSanitizer(), configuration
        )
    }

    fun getHandler(): ComposeSpansHandler? {
        val weakHandler = this.weakHandler?.get()
        if (weakHandler != null) return weakHandler

        val lock = ApmDependencies.getServiceLocatorLock()
        synchronized(lock) {
            return this.weakHandler?.get() ?: createHandler()
        }
    }

    /**
     * Each call makes a new wrapper around the shared ordered executor with the same key; start
     * relies on tasks under this key running after those queued earlier.
     */
    fun getExecutor(): Executor {
        val rawExecutor = PoolProvider.getInstance().orderedExecutor

        return KeyedExecutorService("ComposeEventDispatcher", rawExecutor)
    }

    fun getConfiguration(): ComposeConfiguration? {
        val instance = configurationCache
        if (instance != null) return instance

        val lock = ApmDependencies.getServiceLocatorLock()
        synchronized(lock) {
            return configurationCache ?: createConfiguration()
        }
    }

    fun getListenerFactory(): Factory<ComposeEventListener>? {
        val repository = getRepository() ?: return null
        return ComposeListenerFactory(repository)
    }

    fun getSessionSerializer(): SessionJsonMapper = ComposeSpansJsonMapper(getJsonMapper())

    fun getConfigurationsProvider(): ConfigurationHandler? {
        val configuration = getConfiguration() ?: return null
        return ComposeConfigurationParser(configuration)
    }

    /**
     * Guards the one-time registration in start; it is never reset, so later starts only rebuild
     * the caches.
     */
    private var joined = false

    /** The compose settings of the features response; the listener follows them. */
    private val configurationHandler = object : ConfigurationHandler {
        // Parsing stores the new values first, then applyState queues a task that reads them.
        override fun parseConfigurations(jsonObject: JSONObject?) {
            getConfigurationsProvider()?.parseConfigurations(jsonObject)
            getController()?.applyState()
        }

        override fun reset() {
            getConfigurationsProvider()?.reset()
            getController()?.applyState()
        }
    }

    /** A session's compose spans and their counts. */
    private val sessionEnricher = SessionCacheEnricher { sessionId, model ->
        getSessionEnricher()?.enrich(sessionId, model)
        // Counts come from the session metadata store, not from the span list, so they are set
        // even when no handler can be built.
        ApmDependencies.getSessionMetaDataCacheHandler()?.let {
            model.composeSpansCounts =
                ComposeSpansCounts(it.getComposeSpansTotalCount(sessionId), it.getComposeSpansDroppedCount(sessionId))
        }
    }

    /**
     * Joins compose spans to the APM start: the settings, the session JSON and the listener of the
     * dispatcher's events. A start with another app makes the parts tied to the app anew.
     */
    fun start() {
        if (!joined) {
            joined = true
            // These hooks call the getters on each use, so after the caches below are cleared they
            // reach the new instances.
            ApmDependencies.getConfigurationHandlers().add(configurationHandler)
            SessionMapping.enrichers.add(sessionEnricher)
            SessionMapping.mappers.add(getSessionSerializer())
        }
        // Holding the locator lock keeps getters that are creating an instance from interleaving
        // with this reset.
        synchronized(ApmDependencies.getServiceLocatorLock()) {
            // After the old controller's queued tasks, which may still add its listener.
            (controllerCache as? ComposeSpansController)?.let { getExecutor().execute(it::unregisterListener) }
            configurationCache = null
            weakHandler = null
            controllerCache = null
        }
        // With the caches cleared this builds a new controller and queues registration of its
        // listener, if the configuration allows it.
        getController()?.register()
    }
}
