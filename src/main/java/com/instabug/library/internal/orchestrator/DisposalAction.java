/*
 * Adapts a FilesDisposal to the Action interface, so that running the action disposes of its
 * files.
 */
package com.instabug.library.internal.orchestrator;

import com.instabug.library.internal.dataretention.files.FilesDisposal;

/** Runs a disposal. */
public class DisposalAction implements Action {
    private final FilesDisposal disposal;

    public DisposalAction(FilesDisposal disposal) {
        this.disposal = disposal;
    }

    @Override
    public void run() {
        disposal.dispose();
    }
}
