package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

/**
 * Tracks a pending state through three states: INIT(0), ACTIVE(1) and PENDING(2).
 *
 * Transitions by event type:
 *   0, 1, 2, 3 -> INIT
 *   6          -> ACTIVE
 *   7          -> PENDING, unless the state is INIT
 *   any other  -> INIT, unless the state is ACTIVE
 *
 * The flow is valid only while in [PENDING]; it never captures an event.
 */
internal class SimpleStateEventFlow : EventFlow {
    private var state: Byte = INIT

    /**
     * @param event New event
     * @return always true, this flow never rejects an event
     */
    override fun process(event: TraceEvent): Boolean {
        when (event.getType()) {
            // Types 0 to 3 always reset, even from ACTIVE or PENDING.
            0, 1, 2, 3 -> initializeState()
            6 -> setActiveState()
            7 -> setPendingState()
            else -> resetIfNotActive()
        }

        return true
    }

    /**
     * @return always null, this flow doesn't capture events
     */
    override fun capture(): TraceEvent? {
        return null
    }

    /**
     * @return true while in the [PENDING] state
     * @return false otherwise
     */
    override fun isValid(): Boolean = state == PENDING

    /**
     *  Resets the state machine to the initialized state if its not active
     */
    private fun resetIfNotActive() {
        // An ACTIVE state survives unrelated events so a later type 7 can still move it to
        // PENDING.
        if (state != ACTIVE) initializeState()
    }

    /**
     * Moves to the [PENDING] state unless the state machine is in the [INIT] state.
     */
    private fun setPendingState() {
        // PENDING is reachable only after ACTIVE or PENDING; a type 7 straight after a reset is
        // ignored.
        if (state != INIT) {
            state = PENDING
        }
    }

    /**
     * Moves to the [INIT] state.
     */
    private fun initializeState() {
        state = INIT
    }

    /**
     * Moves to the [ACTIVE] state.
     */
    private fun setActiveState() {
        state = ACTIVE
    }

    companion object {
        private const val INIT: Byte = 0
        private const val ACTIVE: Byte = 1
        private const val PENDING: Byte = 2
    }
}
