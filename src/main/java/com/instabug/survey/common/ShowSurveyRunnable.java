/*
 * Runs one queued survey presentation. It first asks the task's display manager whether the survey
 * should still show. Only when a target activity and the surveys manager both exist does it reset
 * the display manager, hide the keyboard, mark the survey showing, record a show event and start
 * SurveyActivity with the survey as the "survey" extra and no transition animation.
 */
package com.instabug.survey.common;

import android.app.Activity;
import android.content.Intent;

import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.SurveysManager;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.utils.SurveyKeyboardUtils;

class ShowSurveyRunnable implements Runnable {

    final ShowSurveyTask task;

    ShowSurveyRunnable(ShowSurveyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.displayManager.shouldShowSurvey(task.survey.getId())) {
            InstabugSDKLogger.w("a", "this survey "+ task.survey.getId() +" is answered and outdated");
            return;
        }
        Activity currentActivity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
        if (currentActivity != null && SurveysManager.getInstance() != null) {
            SurveysManager.getInstance().resetDisplayManager();
            SurveyKeyboardUtils.hideKeyboard();

            // Answers are cleared only for an opt-in survey with at least one recorded event whose
            // last event is not a dismiss.
            if(task.survey.isOptInSurvey() && task.survey.getSurveyEvents() != null && task.survey.getSurveyEvents().size() > 0 && !task.survey.isLastEventDismiss())
                task.survey.clearAnswers();

            // Set before the activity starts, which also flags the screen as busy to
            // PresentationManager through the display manager.
            task.displayManager.setSurveyShowing(true);
            task.survey.addShowEvent();
            Intent intent = new Intent(currentActivity, SurveyActivity.class);
            intent.putExtra("survey", task.survey);
            currentActivity.startActivity(intent);
            currentActivity.overridePendingTransition(0, 0);
        }
    }
}
