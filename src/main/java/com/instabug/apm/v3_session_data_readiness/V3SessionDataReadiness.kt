package com.instabug.apm.v3_session_data_readiness

import java.util.concurrent.CopyOnWriteArraySet

/** Whether the APM data of one core session is ready to be sent. */
class ReadinessEntry {
    /**
     * Volatile so a mark set on another thread is seen when the entries are filtered.
     */
    @Volatile
    var isReady = false
        private set

    fun notifyReady() {
        isReady = true
    }
}

/** An APM area that marks the core sessions whose data it holds as ready. */
interface ReadinessListener {
    fun onReadinessChanged(readiness: Map<String, ReadinessEntry>)

    fun hasReadySessions(): Boolean
}

fun interface SessionReadyAction {
    operator fun invoke()
}

/** Asks the APM areas which core sessions have their APM data ready. */
object V3SessionDataReadiness {
    private val listeners = CopyOnWriteArraySet<ReadinessListener>()

    fun register(listener: ReadinessListener) {
        listeners.add(listener)
    }

    fun unregister(listener: ReadinessListener) {
        listeners.remove(listener)
    }

    /** The given core sessions that every registered area marks as ready. */
    fun getReadySessions(coreSessionIds: Collection<String>): Set<String> =
        listeners.fold(coreSessionIds.toSet()) { ready, listener ->
            val entries = ready.associateWith { ReadinessEntry() }
            // Each listener gets fresh entries for only the sessions the earlier ones marked, so a
            // session must be marked by every listener; with none registered, all given ids come
            // back.
            listener.onReadinessChanged(entries)
            // Only marks made before onReadinessChanged returns count, e.g. {a,b,c}, first marks
            // a,b, second marks b: result {b}.
            entries.filterValues { it.isReady }.keys
        }
}
