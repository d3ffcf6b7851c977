package com.instabug.survey.announcements.models;

import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.SurveyRecord;

/** An announcement, kept with the same record as a survey. */
public class a extends SurveyRecord {

    public a(int id) {
        super(id);
    }

    /** An enabled announcement is shown until it is answered. */
    public boolean z() {
        return isEnabled() && !isAnswered();
    }

    public int i() {
        return getId();
    }

    /** Counts a show. */
    public void a() {
        incrementShowCount();
        setShowTime(TimeUtils.currentTimeMillis());
    }
}
