/*
 * Shows a survey's name in a window docked to the bottom of the screen, at full width and with the
 * primary dialog height. It clears the display manager's showing flag once the activity is
 * finished for good.
 */
package com.instabug.survey.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instabug.survey.common.SurveyDimensions;
import com.instabug.survey.common.SurveyDisplayManager;
import com.instabug.survey.models.Survey;

/** Shows the survey given in the "survey" extra, in a dialog at the bottom of the screen. */
public class SurveyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Survey survey = (Survey) getIntent().getSerializableExtra("survey");
        // With no survey in the intent, the activity finishes before any content or window layout
        // is set.
        if (survey == null) {
            finish();
            return;
        }
        TextView title = new TextView(this);
        title.setText(survey.getName());
        setContentView(title);
        // The window's height comes from SurveyDimensions for the PRIMARY position, not from the
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, SurveyDimensions.calculateDialogHeight(this, DialogPosition.PRIMARY));
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only being recreated, so the flag stays set
        // then. The early finish in onCreate also gets here and clears the flag.
        if (isFinishing()) {
            SurveyDisplayManager.getInstance().setSurveyShowing(false);
        }
    }
}
