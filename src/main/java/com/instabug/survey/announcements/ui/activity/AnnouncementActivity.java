/*
 * Shows an announcement's name as the screen's only content, taken from the launching intent, and
 * tells the survey display manager that no announcement is showing once the activity is finished
 * for good.
 */
package com.instabug.survey.announcements.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.instabug.survey.announcements.models.Announcement;
import com.instabug.survey.common.SurveyDisplayManager;

/** Shows the announcement given in the "announcement" extra. */
public class AnnouncementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Announcement announcement = (Announcement) getIntent().getSerializableExtra("announcement");
        // With no announcement in the intent, the activity closes before any content is set.
        if (announcement == null) {
            finish();
            return;
        }
        TextView title = new TextView(this);
        title.setText(announcement.getName());
        setContentView(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when Android destroys the activity only to recreate it, for example
        // on rotation, so the flag stays set then. The early finish in onCreate also reaches this
        // point and clears the flag.
        if (isFinishing()) {
            SurveyDisplayManager.getInstance().setAnnouncementShowing(false);
        }
    }
}
