package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;

import com.instabug.library.PresentationManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.announcements.ui.activity.AnnouncementActivity;
import com.instabug.survey.d;
import com.instabug.survey.models.Survey;
import com.instabug.survey.utils.f;

/**
 * Singleton that queues surveys and announcements through PresentationManager and keeps the
 * pending runnables so reset can drop references to them.
 */
public class SurveyDisplayManager {

    Runnable announcementRunnable;

    Runnable surveyRunnable;
    private static SurveyDisplayManager instance;
    private boolean surveyShowing;
    private boolean announcementShowing;

    /** The next queued presentation waits while a survey or an announcement is showing. */
    public void setSurveyShowing(boolean surveyShowing) {
        this.surveyShowing = surveyShowing;
        PresentationManager.getInstance().setScreenShowing(surveyShowing || announcementShowing);
    }

    /**
     * Synchronized so concurrent first callers cannot create two instances.
     */
    public static synchronized SurveyDisplayManager getInstance() {
        if (instance == null) {
            instance = new SurveyDisplayManager();
        }
        return instance;
    }

    public void reset() {
        surveyRunnable = null;
        announcementRunnable = null;
    }

    public void showAnnouncement(com.instabug.survey.announcements.models.a announcement) {
        // The checks run when PresentationManager executes the runnable, not at enqueue time, so
        // an announcement that stopped being eligible while queued is skipped and logged.
        announcementRunnable = new Runnable() {
            @Override
            public void run() {
                if (!announcement.z()) {
                    InstabugSDKLogger.w("IBG-Surveys", "this announcement "+ announcement.i() +" is answered and outdated");
                    return;
                }
                Activity currentActivity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
                // Nothing is launched unless both a target activity and d.e() are present; in that
                // case the runnable does nothing and the showing flag stays unchanged.
                if (currentActivity != null && d.e() != null) {
                    d.e().o();
                    f.b();
                    announcement.a();
                    // The flag is set before startActivity so it is already true while the
                    // activity is starting.
                    setAnnouncementShowing(true);
                    Intent intent = new Intent(currentActivity, AnnouncementActivity.class);
                    intent.putExtra("announcement", announcement);
                    currentActivity.startActivity(intent);
                }
            }
        };
        PresentationManager.getInstance().show(announcementRunnable);
    }

    public void showSurvey(Survey survey) {
        surveyRunnable = new ShowSurveyTask(this, survey);
        PresentationManager.getInstance().show(surveyRunnable);
    }

    /**
     * Re-reads the survey from the cache by id instead of trusting the passed instance, so a
     * survey missing from the cache is treated as not showable.
     */
    boolean shouldShowSurvey(long surveyId){
        Survey survey = com.instabug.survey.cache.a.b(surveyId);
        return survey != null && survey.shouldShow();
    }

    public void setAnnouncementShowing(boolean announcementShowing) {
        this.announcementShowing = announcementShowing;
        PresentationManager.getInstance().setScreenShowing(surveyShowing || announcementShowing);
    }
}
