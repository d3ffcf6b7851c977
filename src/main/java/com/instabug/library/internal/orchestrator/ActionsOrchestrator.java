/*
 * Builder that gathers actions on the calling thread, then runs them one after another in a single
 * IO task. A failing action is logged and the rest still run.
 */
package com.instabug.library.internal.orchestrator;

import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;
import java.util.List;

/** Collects actions, then runs them in order on a worker thread. */
public class ActionsOrchestrator {
    private final List<Action> workerThreadActions = new ArrayList<>();

    private ActionsOrchestrator() {
    }

    public static ActionsOrchestrator obtainOrchestrator() {
        return new ActionsOrchestrator();
    }

    public ActionsOrchestrator addWorkerThreadAction(Action action) {
        workerThreadActions.add(action);
        return this;
    }

    public void orchestrate() {
        // Add every action before calling orchestrate, because the task reads this same list later
        // on another thread.
        PoolProvider.postIOTask(() -> {
            for (Action action : workerThreadActions) {
                try {
                    action.run();
                } catch (Exception e) {
                    InstabugSDKLogger.e("IBG-Core", "Action failed", e);
                }
            }
        });
    }
}
