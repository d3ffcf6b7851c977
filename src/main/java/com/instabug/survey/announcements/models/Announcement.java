package com.instabug.survey.announcements.models;

import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.SurveyRecord;

/** An announcement, kept with the same record as a survey. */
public class Announcement extends SurveyRecord {

    public Announcement(int id) {
        super(id);
    }

    /** An enabled announcement is shown until it is answered. */
    public boolean shouldShow() {
        return isEnabled() && !isAnswered();
    }

    public int getAnnouncementId() {
        return getId();
    }

    /** Counts a show. */
    public void recordShow() {
        // The show time is the moment of this call. Unlike a survey's show, no show event is added
        // to a history.
        incrementShowCount();
        setShowTime(TimeUtils.currentTimeMillis());
    }
}
