/*
 * Wires the app flow feature into APM. App state changes, new sessions and the session mapper are
 * registered only once. The readiness listener, configuration handler and session enricher are
 * rebuilt on each start and replace those from the start before. Every use case getter builds a
 * fresh handler and configuration store through withParts. So a getter gives null while the
 * database manager, the session metadata cache or the preference property factory is missing. The
 * state, session start and readiness listeners are all given the same keyed executor, named
 * "app-flows", over the ordered pool.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appflow.AppFlowReadinessListener
import com.instabug.apm.appflow.AppFlowSessionMapper
import com.instabug.apm.appflow.AppFlowSessionStartListener
import com.instabug.apm.appflow.AppFlowSessionTrimmer
import com.instabug.apm.appflow.AppFlowStateListener
import com.instabug.apm.appflow.configuration.AppFlowConfigurationHandler
import com.instabug.apm.appflow.configuration.AppFlowConfigurationStore
import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowDatabaseHandler
import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.appflow.handler.AppFlowHandlerImpl
import com.instabug.apm.appflow.model.AppFlowAttributeContentValuesMapper
import com.instabug.apm.appflow.model.AppFlowContentValuesMapper
import com.instabug.apm.appflow.model.AppFlowCursorParser
import com.instabug.apm.appflow.model.AppFlowMapper
import com.instabug.apm.appflow.usecases.AppFlowUseCase
import com.instabug.apm.appflow.usecases.AttributeUseCase
import com.instabug.apm.appflow.usecases.BackgroundDurationUseCase
import com.instabug.apm.appflow.usecases.BackgroundUseCase
import com.instabug.apm.appflow.usecases.EndFlowOnBackgroundUseCase
import com.instabug.apm.appflow.usecases.EndFlowUseCase
import com.instabug.apm.appflow.usecases.SessionChangeUseCase
import com.instabug.apm.appflow.usecases.StartFlowUseCase
import com.instabug.apm.appflow.validate.AppFlowEnabledValidator
import com.instabug.apm.appflow.validate.AppFlowModelSanitizer
import com.instabug.apm.appflow.validate.AppFlowModelValidator
import com.instabug.apm.appflow.validate.NotEmptyValidator
import com.instabug.apm.appflow.validate.StringLengthSanitizer
import com.instabug.apm.cache.model.SessionAppFlowCounts
import com.instabug.apm.common.concurrent.KeyedExecutorService
import com.instabug.apm.configuration.ConfigurationHandler
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionObserverRegistry
import com.instabug.apm.networking.mapping.executiontraces.ExecutionTraceMapper
import com.instabug.apm.networking.mapping.sessions.SessionCacheEnricher
import com.instabug.apm.networking.mapping.sessions.SessionMapping
import com.instabug.apm.v3_session_data_readiness.V3SessionDataReadiness
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.util.threading.PoolProvider

/**
 * Builds the app flow parts and joins them to the APM start: app state changes, new sessions,
 * session readiness, the session JSON and the "traces" settings.
 */
internal object AppFlowServiceLocator {
    /**
     * This is a getter, so each use reads the logger that ApmDependencies holds at that moment.
     */
    private val logger get() = ApmDependencies.getApmLogger()
    private val executor = KeyedExecutorService("app-flows", PoolProvider.getInstance().orderedExecutor)
    /**
     * The dispatcher's last event is read on each call. Use cases therefore see the app state when
     * they run, not when they were built.
     */
    private val appStateProvider = Provider<AppStateEvent?> { ApmDependencies.getAppStateDispatcher().getLastEvent() }
    /**
     * The use case is built only when the listener reads the provider, from whatever parts exist
     * then. It can therefore be null.
     */
    private val sessionStartListener = AppFlowSessionStartListener(Provider { executor }, Provider { getSessionChangeUseCase() })
    /**
     * Each provider builds its use case with a fresh handler when a state change comes in. It
     * gives null when withParts lacks a part.
     */
    private val stateListener = AppFlowStateListener(
        Provider { withParts { handler, configurations -> EndFlowOnBackgroundUseCase(handler, configurations) } },
        Provider { withParts { handler, configurations -> BackgroundUseCase(handler, configurations) } },
        executor
    )
    /**
     * Guards the registrations that happen once for the object's life. Without it, each start
     * would add the state listener, session observer and mapper again.
     */
    private var joined = false
    /**
     * These three fields hold what the last start registered, so the next start can take them out
     * before adding new ones.
     */
    private var readinessListener: AppFlowReadinessListener? = null
    private var configurationHandler: ConfigurationHandler? = null
    private var sessionEnricher: SessionCacheEnricher? = null
    private val sessionMapper = AppFlowSessionMapper(AppFlowMapper(), ExecutionTraceMapper.getMapper())

    /** Joins app flows to the APM start; each start with another app joins its parts anew. */
    fun start() {
        if (!joined) {
            joined = true
            ApmDependencies.getAppStateDispatcher().registerListener(stateListener)
            SessionObserverRegistry.register(sessionStartListener)
            SessionMapping.mappers.add(sessionMapper)
        }
        // Removing the old parts first keeps exactly one readiness listener, configuration handler
        // and enricher registered across repeated starts.
        readinessListener?.let(V3SessionDataReadiness::unregister)
        configurationHandler?.let(ApmDependencies.getConfigurationHandlers()::remove)
        sessionEnricher?.let(SessionMapping.enrichers::remove)
        // When a part is missing, nothing new is registered. The fields keep the parts just
        // removed, and app flows go without these three until a later start succeeds.
        withParts { handler, configurations ->
            readinessListener = AppFlowReadinessListener(executor, handler).also(V3SessionDataReadiness::register)
            configurationHandler = AppFlowConfigurationHandler(configurations)
                .also(ApmDependencies.getConfigurationHandlers()::add)
            val trimmer = AppFlowSessionTrimmer(handler, configurations)
            // The enricher sets the session's total flow count from the metadata cache, using 0
            // when that cache or count is missing. It then hands the model to the trimmer.
            sessionEnricher = SessionCacheEnricher { sessionId, model ->
                val recorded = ApmDependencies.getSessionMetaDataCacheHandler()?.getFlowCount(sessionId) ?: 0
                model.appFlowCounts = SessionAppFlowCounts(appFlowsTotal = recorded)
                trimmer.enrich(sessionId, model)
            }.also(SessionMapping.enrichers::add)
        }
    }

    /**
     * Builds a new store on each call, and gives null when the preference property factory is
     * missing.
     */
    fun getConfigurations(): AppFlowConfigurations? = ApmDependencies.getPreferencePropertyFactory()?.let {
        AppFlowConfigurationStore(ApmDependencies.getApmConfigurationProvider(), ApmDependencies.getLimitConstraintApplier(), it)
    }

    /**
     * Each call builds a new database handler and flow handler over the current dependencies. Any
     * of the three missing dependencies makes the result null.
     */
    fun getHandler(): AppFlowHandler? {
        val databaseManager = ApmDependencies.getDatabaseManager() ?: return null
        val metaDataCacheHandler = ApmDependencies.getSessionMetaDataCacheHandler() ?: return null
        val configurations = getConfigurations() ?: return null
        val cacheHandler = AppFlowDatabaseHandler(
            databaseManager, logger, AppFlowContentValuesMapper(), AppFlowAttributeContentValuesMapper(), AppFlowCursorParser()
        )
        return AppFlowHandlerImpl(
            cacheHandler, metaDataCacheHandler, ApmDependencies.getSessionHandler(), configurations, logger,
            ApmDependencies.getAppLaunchIdProvider()
        )
    }

    /**
     * getHandler already builds its own configuration store, so this second getConfigurations call
     * gives the handler and the built use case separate store instances.
     */
    private fun <T> withParts(build: (AppFlowHandler, AppFlowConfigurations) -> T): T? {
        val handler = getHandler() ?: return null
        return getConfigurations()?.let { build(handler, it) }
    }

    /**
     * Builds a fresh check for the named API call, over both the APM switch and the flow settings.
     */
    private fun validator(apiName: String, configurations: AppFlowConfigurations) =
        AppFlowEnabledValidator(apiName, ApmDependencies.getApmConfigurationProvider(), configurations, logger)

    /** Starts the flow named by the [com.instabug.apm.model.ApmEvent] it is run with. */
    fun getStartFlowUseCase(): AppFlowUseCase? = withParts { handler, configurations ->
        StartFlowUseCase(
            handler, logger, validator("startFlow()", configurations), NotEmptyValidator(logger),
            StringLengthSanitizer(logger), appStateProvider, BackgroundDurationUseCase(appStateProvider, handler)
        )
    }

    /** Ends the flow named by the [com.instabug.apm.model.ApmEvent] it is run with. */
    fun getEndFlowUseCase(): AppFlowUseCase? = withParts { handler, configurations ->
        EndFlowUseCase(
            handler, logger, validator("endFlow()", configurations), NotEmptyValidator(logger),
            StringLengthSanitizer(logger), BackgroundDurationUseCase(appStateProvider, handler)
        )
    }

    /** Sets, updates or removes the attribute of the [com.instabug.apm.model.ApmEvent] it is run with. */
    fun getFlowAttributeUseCase(): AppFlowUseCase? = withParts { handler, configurations ->
        AttributeUseCase(
            handler, logger, validator("setFlowAttribute()", configurations),
            AppFlowModelValidator(NotEmptyValidator(logger), logger), AppFlowModelSanitizer(StringLengthSanitizer(logger)),
            configurations, BackgroundDurationUseCase(appStateProvider, handler)
        )
    }

    /**
     * Passes the current readinessListener. A session change use case built before any start has
     * succeeded therefore gets null for it.
     */
    private fun getSessionChangeUseCase(): AppFlowUseCase? = withParts { handler, configurations ->
        SessionChangeUseCase(handler, configurations, readinessListener, null)
    }
}
