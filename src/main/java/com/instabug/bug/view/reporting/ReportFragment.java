/*
 * Subclasses supply the presenter and the two buttons' description strings, and initViews wires
 * the shared layout to that presenter. Close and send both finish the hosting activity; send first
 * passes the message text and any category from the arguments to the presenter. The report data
 * link swaps this fragment for the disclaimer list and puts it on the back stack, so pressing back
 * returns to the form.
 */
package com.instabug.bug.view.reporting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.instabug.bug.R;
import com.instabug.bug.view.disclaimer.DisclaimerFragment;
import com.instabug.library.core.ui.InstabugBaseFragment;

/**
 * A report form: the header, the message, the extra fields, the close and send actions and the
 * way to the data that goes with the report.
 */
public abstract class ReportFragment extends InstabugBaseFragment implements ReportView {
    private static final String KEY_CATEGORY = "bug_message";

    protected View extraFieldsView;

    protected abstract ReportPresenter createPresenter();

    protected abstract int getCloseContentDescriptionRes();

    protected abstract int getSendContentDescriptionRes();

    @Override
    protected int getLayout() {
        return R.layout.instabug_lyt_report;
    }

    @Override
    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        // The presenter is created once for each view setup and is captured by the click handlers
        // below.
        ReportPresenter presenter = createPresenter();
        extraFieldsView = findViewById(R.id.instabug_extra_fields);
        ((TextView) findViewById(R.id.instabug_report_header)).setText(presenter.getTitle());
        EditText message = (EditText) findViewById(R.id.instabug_edit_text_message);
        message.setHint(presenter.getCommentFieldHint());

        View close = findViewById(R.id.instabug_btn_close);
        close.setContentDescription(getLocalizedString(getCloseContentDescriptionRes()));
        // Closing finishes the activity without calling send.
        close.setOnClickListener(v -> requireActivity().finish());

        View send = findViewById(R.id.instabug_btn_send);
        send.setContentDescription(getLocalizedString(getSendContentDescriptionRes()));
        send.setOnClickListener(v -> {
            Bundle args = getArguments();
            // Without arguments or a category entry the category is null; the message goes as
            // typed, and may be empty.
            presenter.send(message.getText().toString(), args == null ? null : args.getString(KEY_CATEGORY));
            requireActivity().finish();
        });

        findViewById(R.id.instabug_report_data).setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .replace(getId(), DisclaimerFragment.newInstance())
                .addToBackStack(null)
                .commit());
    }
}
