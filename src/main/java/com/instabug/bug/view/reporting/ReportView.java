package com.instabug.bug.view.reporting;

import com.instabug.library.core.ui.BaseContract;

/** A report screen: its header and its comment field's hint. */
public interface ReportView extends BaseContract.View {
    /**
     * ReportFragment takes its header from the presenter's getTitle instead.
     */
    String getHeaderText();

    String getHint();
}
