/*
 * Process-wide singleton that queues survey and announcement screens through PresentationManager
 * and tracks whether either one is on screen. showSurvey and showAnnouncement each wrap the item
 * in a runnable, keep it in a field and pass it to PresentationManager.show. When that runnable
 * runs, it re-checks that the item should still show before it starts its activity. Both showing
 * setters push the OR of the two flags, so the screen counts as busy while either flag is true.
 */
package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;

import com.instabug.library.PresentationManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.announcements.ui.activity.AnnouncementActivity;
import com.instabug.survey.SurveysManager;
import com.instabug.survey.models.Survey;
import com.instabug.survey.utils.SurveyKeyboardUtils;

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
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SurveyDisplayManager getInstance() {
        if (instance == null) {
            instance = new SurveyDisplayManager();
        }
        return instance;
    }

    /**
     * Only drops the stored runnables; the showing flags are left as they are.
     */
    public void reset() {
        surveyRunnable = null;
        announcementRunnable = null;
    }

    public void showAnnouncement(com.instabug.survey.announcements.models.Announcement announcement) {
        announcementRunnable = new Runnable() {
            @Override
            public void run() {
                if (!announcement.shouldShow()) {
                    InstabugSDKLogger.w("IBG-Surveys", "this announcement "+ announcement.getAnnouncementId() +" is answered and outdated");
                    return;
                }
                Activity currentActivity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
                // Nothing is launched unless both a target activity and the surveys manager are
                // present; in that case the runnable does nothing and the showing flag stays
                // unchanged.
                if (currentActivity != null && SurveysManager.getInstance() != null) {
                    SurveysManager.getInstance().resetDisplayManager();
                    SurveyKeyboardUtils.hideKeyboard();
                    announcement.recordShow();
                    // Set after recordShow and before the activity starts, so PresentationManager
                    // already sees the screen as busy when the launch happens.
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
     * Looks the survey up in SurveyCache by id rather than using the queued instance, so a survey
     * missing from the cache gives false.
     */
    boolean shouldShowSurvey(long surveyId){
        Survey survey = com.instabug.survey.cache.SurveyCache.getSurvey(surveyId);
        return survey != null && survey.shouldShow();
    }

    public void setAnnouncementShowing(boolean announcementShowing) {
        this.announcementShowing = announcementShowing;
        PresentationManager.getInstance().setScreenShowing(surveyShowing || announcementShowing);
    }
}
