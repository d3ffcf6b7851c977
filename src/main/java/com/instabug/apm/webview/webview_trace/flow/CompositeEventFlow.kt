package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

internal class CompositeEventFlow(
    private var flows: List<EventFlow>
) : EventFlow {

    /**
     * @param event [TraceEvent] new event
     * @return true if the event is valid, false otherwise. If at least one return false, the event is invalid
     */
    override fun process(event: TraceEvent): Boolean {
        // Evaluation stops at the first rejecting flow, so later flows never see that event and
        // their state does not advance.
        var result = true

        for (flow in flows) {
            result = result && flow.process(event)

            if (!result) {
                break
            }
        }

        return result
    }

    /**
     * @return the last captured event from the first eventFlow that has captured event, else null.
     */
    override fun capture(): TraceEvent? {
        // capture() is called twice on the chosen flow; this relies on capture having no side
        // effects.
        return flows.firstOrNull { eventFlow ->
            eventFlow.capture() != null
        }?.capture()
    }

    /**
     * @return true if at least one eventFlow is valid, else false.
     */
    override fun isValid(): Boolean {
        // Unlike process, validity needs only one flow to agree.
        return flows.any { it.isValid() }
    }
}
