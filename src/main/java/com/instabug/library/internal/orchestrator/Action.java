package com.instabug.library.internal.orchestrator;

/** A unit of work for the {@link ActionsOrchestrator}. */
public interface Action {
    /**
     * The orchestrator catches and logs exceptions, so the next action still runs.
     */
    void run() throws Exception;
}
