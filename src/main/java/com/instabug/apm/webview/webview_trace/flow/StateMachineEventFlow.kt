package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.NavigationEvent
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Tracks a start/end pair of events through a small state machine with the states
 * INIT(0), IDLE(1), START_PENDING(2), TRACING(3) and END_PENDING(4).
 *
 * Event types handled:
 *   0 - from START_PENDING moves to TRACING and captures the event,
 *       from INIT moves to IDLE, from any other state moves to END_PENDING and captures the event
 *   4 - moves to START_PENDING and clears the captured event
 *   5 - from TRACING with an eligible navigation event moves to END_PENDING, otherwise to IDLE
 * Any other type moves to IDLE unless the state is START_PENDING or TRACING.
 *
 * The captured event is only reported while the state is END_PENDING.
 */
internal class StateMachineEventFlow : EventFlow {

    companion object {
        /**
         * State values are not in numeric transition order; TRACING is 3 and START_PENDING is 2,
         * so compare by name, never by ordering.
         */
        private const val INIT: Byte = 0
        private const val IDLE: Byte = 1
        private const val TRACING: Byte = 3
        private const val START_PENDING: Byte = 2
        private const val END_PENDING: Byte = 4
    }

    private var state: Byte = INIT
    private var lastEvent: TraceEvent? = null

    /**
     * @param event New event
     * @return false when the event moved the state machine into a capturing state, true otherwise
     */
    override fun process(event: TraceEvent): Boolean {
        // A false return tells CompositeEventFlow to stop passing this event to later flows.
        return when (event.getType()) {
            0 -> processStart(event)
            5 -> processEnd(event)
            4 -> processStartPending()
            else -> processInvalid()
        }
    }

    /**
     * @return the captured event while the state is [END_PENDING]
     * @return null otherwise
     */
    override fun capture(): TraceEvent? {
        // Return the last valid event that changed state
        return if (lastEvent != null && isValid()) lastEvent else null
    }

    /**
     * @return true if the state is [END_PENDING]
     * @return false otherwise
     */
    override fun isValid(): Boolean = state == END_PENDING

    /**
     * @return true if the event is a [NavigationEvent] that isn't from the native SDK
     * @return false otherwise
     */
    private fun isEligibleForTransition(event: TraceEvent): Boolean {
        // Only a NavigationEvent not from the native SDK can end a trace; one from the native SDK
        // or any other event type resets to IDLE.
        return event is NavigationEvent && !event.isNativeSdk
    }

    /** ***  E V E N T     T Y P E -> 5 *** */
    /**
     * If the state machine is tracing and the event is eligible, transitions to END_PENDING.
     * Otherwise transitions to IDLE and clears the captured event.
     * @param event incoming trace event
     * @return false if transitioning to END_PENDING; true if transitioning to IDLE
     */
    private fun processEnd(event: TraceEvent): Boolean {
        if (state == TRACING && isEligibleForTransition(event)) {
            state = END_PENDING
            return false
        }
        transitionToIdleAndClear()
        return true
    }

    /** ***  E V E N T     T Y P E -> 4 *** */
    private fun processStartPending(): Boolean {
        state = START_PENDING
        lastEvent = null
        return true
    }

    /** ***  E V E N T     T Y P E -> 0 *** */
    /**
     * If START_PENDING, transitions to TRACING and captures the event.
     * If INIT, transitions to IDLE and clears the captured event.
     * Otherwise transitions to END_PENDING and captures the event.
     */
    private fun processStart(event: TraceEvent): Boolean {
        if (state == START_PENDING) {
            state = TRACING
            // The stored copy is made with copyWith(true) so later changes to the incoming event
            // do not alter the captured one.
            lastEvent = event.copyWith(true)
        } else if (state == INIT) {
            // A start arriving before any start-pending event is treated as noise and only leaves
            // INIT.
            transitionToIdleAndClear()
            return true
        } else {
            // A start outside START_PENDING closes the current span at once, making this event
            // capturable right away.
            state = END_PENDING
            lastEvent = event.copyWith(true)
        }

        return false
    }

    /** *** any other Event Type(Others)  *** */
    /**
     * Transition to IDLE and clear captured event, unless a start is pending or tracing is active
     */
    private fun processInvalid(): Boolean {
        // Unrelated events must not interrupt a pending or active trace, so those two states are
        // kept.
        if (state != START_PENDING && state != TRACING) {
            transitionToIdleAndClear()
        }

        return true
    }

    /** ***  G E N E R A L     S T A T E     T R A N S I T I O N *** */

    /**
     * Transitions the state to [IDLE] and clears the [lastEvent].
     * */

    private fun transitionToIdleAndClear() {
        state = IDLE
        lastEvent = null
    }
}
