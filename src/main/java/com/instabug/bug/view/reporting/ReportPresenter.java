package com.instabug.bug.view.reporting;

import androidx.annotation.Nullable;

import com.instabug.library.core.ui.BaseContract;

public interface ReportPresenter extends BaseContract.Presenter {
    /**
     * This is shown as the form's header; the hint below goes into the message field.
     */
    String getTitle();

    String getCommentFieldHint();

    /** Saves the report being written with the user's message, of the given category. */
    void send(String message, @Nullable String category);
}
