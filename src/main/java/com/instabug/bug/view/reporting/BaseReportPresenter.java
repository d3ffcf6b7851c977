/*
 * Subclasses supply the report's type name; send takes the bug held in the shared reporting state,
 * fills it in on the calling thread and does the storing and notifying on an IO thread.
 */
package com.instabug.bug.view.reporting;

import androidx.annotation.Nullable;

import com.instabug.bug.BugFacade;
import com.instabug.bug.ReportingState;
import com.instabug.bug.di.BugServiceLocator;
import com.instabug.bug.model.Bug;
import com.instabug.bug.network.BugSyncManager;
import com.instabug.bug.userConsent.ConsentManager;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent;
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus;
import com.instabug.library.util.threading.PoolProvider;

/**
 * A report screen's presenter. Sending keeps the report being written, tells that it was saved
 * and, when it already knows its experience's backend id, starts the sending of reports.
 */
public abstract class BaseReportPresenter extends BasePresenter<ReportView> implements ReportPresenter {
    protected final ConsentManager consentManager;

    public BaseReportPresenter(ReportView view, ConsentManager consentManager) {
        super(view);
        this.consentManager = consentManager;
    }

    protected abstract String getReportTypeName();

    protected abstract boolean hasExtendedReportOptions();

    @Override
    public void send(String message, @Nullable String category) {
        ReportingState state = BugFacade.getReportingState();
        Bug bug = state.getCurrentBug();
        // A second send, or one with no report started, finds no current bug and does nothing.
        if (bug == null) return;
        // The current bug is cleared before the IO work is posted, so a repeated call finds
        // nothing and the same report is not saved twice.
        state.setCurrentBug(null);
        bug.setType(getReportTypeName());
        bug.setCategory(category);
        bug.setMessage(message);
        PoolProvider.postIOTask(() -> {
            BugServiceLocator.getBugCache().save(bug);
            // The saved event is posted with the internal id even when the bug has no backend id
            // yet and syncing is not started.
            FrustratingExperienceEventBus.INSTANCE.post(new FrustratingExperienceEvent.BugReportSaved(bug.getInternalId()));
            if (bug.getExternalId() != null) BugSyncManager.getInstance().start();
        });
    }
}
