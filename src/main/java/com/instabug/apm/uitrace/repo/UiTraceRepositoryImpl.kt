/*
 * Keeps the open UI traces of screens in memory, keyed by a runtime trace id string, and mirrors
 * their state into the cache through a UiTraceCacheSyncHandler fetched from its provider on each
 * use. Creation times recorded before a trace exists wait in a separate map until initTrace moves
 * them into that trace's cache model. A trace is created on demand, initialised, may receive
 * session ids while open, and is then ended singly or in bulk, which updates the cache and drops
 * it from memory. Failures while attaching sessions, ending or clearing are logged and reported as
 * non-fatal rather than thrown.
 */
package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.uitrace.UiTrace
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandler
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandler
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class UiTraceRepositoryImpl(
    private val handlerProvider: Provider<UiTraceCacheSyncHandler?>,
    private val uiTraceWrapperFactoryProvider: Provider<ParameterizedFactory<UiTrace, Long>?>,
    private val logger: InternalLogger,
    private val uiTraceWrapperHandler: UiTraceWrapperHandler
) : UiTraceRepository {

    /**
     * Open traces by runtime trace id; entries leave through endTrace, endAllTraces or
     * clearAllTraces.
     */
    private val uiTracesMap by lazy { LimitedLinkedHashmap<String, UiTrace>(5) }

    /** The pre-created and created times of activities whose traces have not started, by key. */
    private val creationMicros by lazy { LimitedLinkedHashmap<String, Pair<Long?, Long?>>(5) }

    override fun setPreCreatedMicros(runtimeTraceId: String, micros: Long) {
        // Sets only the first slot and keeps the second: after setCreatedMicros(k, 200) and then
        // this call with 100, the entry is (100, 200).
        creationMicros[runtimeTraceId] = creationMicros[runtimeTraceId]?.copy(first = micros) ?: Pair(micros, null)
    }

    override fun setCreatedMicros(runtimeTraceId: String, micros: Long) {
        // Same merge for the second slot; with no entry yet it stores (null, micros).
        creationMicros[runtimeTraceId] = creationMicros[runtimeTraceId]?.copy(second = micros) ?: Pair(null, micros)
    }


    override fun createTrace(runtimeTraceId: String, id: Long): UiTrace? {

        // A blank id yields null before the factory provider is called, so nothing is stored; a
        // null factory also yields null.
        return uiTraceWrapperFactoryProvider.takeIf {
            runtimeTraceId.isNotBlank()
        }?.let {
            it.invoke()
        }?.create(
            id
        )?.also {
            // Replaces any trace already stored under this id.
            uiTracesMap[runtimeTraceId] = it

        }
    }

    override fun getOrCreateTrace(runtimeTraceId: String, id: Long): UiTrace? {
        // An existing trace wins, so id is ignored when one is already stored.
        return uiTracesMap[runtimeTraceId] ?: createTrace(runtimeTraceId, id)
    }

    override fun stopAllTraces() {
        // Hang monitors are stopped and cleared, but the traces stay in the map.
        uiTracesMap.values
            .asSequence()
            .map {
                it.uiHangsMonitor
            }
            .forEach {
                it.stopMonitoring()
                it.clearHangs()
            }

        handlerProvider.invoke()?.trimCache()
    }

    override fun initTrace(runtimeTraceId: String, initModel: UiTraceInitParams) {
        val trace = getOrCreateTrace(runtimeTraceId, initModel.traceId)
        trace?.let {
            // remove consumes the times so they are applied once; if no trace could be made they
            // stay for a later call. They are set before the model is marked updated, so the cache
            // sees them.
            creationMicros.remove(runtimeTraceId)?.let { (preCreated, created) ->
                it.cacheModel.preCreatedTimeMicro = preCreated
                it.cacheModel.createdTimeMicro = created
            }
            uiTraceWrapperHandler.populateCacheModel(it, initModel)
            handlerProvider.invoke()
                ?.markUiTraceAsUpdated(it.cacheModel)
        }
    }

    override fun attachSessionId(sessionId: String) {
        runCatching {
            // Only traces that have not ended yet get the new session
            uiTracesMap.values.asSequence().map {
                it.cacheModel
            }.filter {
                it.endTime == null
            }.forEach {
                it.sessionId = sessionId
                // The handler is fetched per trace; a throw stops the loop, leaving earlier traces
                // already updated.
                handlerProvider.invoke()?.markUiTraceAsUpdated(it)
            }
        }.onFailure(::reportError)
    }


    override fun endTrace(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel? {
        val uiTraceEntry = uiTracesMap[runtimeTraceId]
        // An unknown id only warns and returns null.
        if (uiTraceEntry == null) logger.logWarning("uiTraceModel is null, can't update")

        return uiTraceEntry?.let {
            runCatching {
                finishTrace(
                    uiTraceEntry,
                    params
                )
                // Removal happens only after finishTrace succeeds; on a throw the trace stays in
                // the map and null is returned.
                uiTracesMap.remove(runtimeTraceId)
                uiTraceEntry.cacheModel
            }.onFailure(::reportError).getOrNull()
        }
    }

    override fun endAllTraces(params: UiTraceEndParams) {
        runCatching {
            uiTracesMap.forEach { (_, uiTrace) ->
                finishTrace(uiTrace, params)
            }
        }.onFailure(::reportError)
        // Cleared even when one trace throws, so that no finished trace is finished again.
        uiTracesMap.clear()
    }

    private fun finishTrace(uiTrace: UiTrace, params: UiTraceEndParams) {
        uiTraceWrapperHandler.updateUiTrace(uiTrace, params)
        // Without a handler the trace is updated in memory but not written to the cache.
        handlerProvider.invoke()
            ?.handleUiTraceUpdate(uiTrace.cacheModel)
    }


    override fun clearAllTraces() {
        runCatching {
            uiTracesMap.forEach { (_, uiTrace) ->
                uiTraceWrapperHandler.releaseUiTrace(uiTrace)
            }
        }.onFailure(::reportError)
        // As in endAllTraces, a throwing release still leaves the map and the cache cleared.
        uiTracesMap.clear()
        handlerProvider.invoke()?.clearCache()
    }

    private fun reportError(e: Throwable) {
        // A null message is logged as empty text.
        logger.logError(e.message.orEmpty(), e)
        IBGDiagnostics.reportNonFatal(e, e.message)
    }
}
