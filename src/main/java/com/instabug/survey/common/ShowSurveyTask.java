package com.instabug.survey.common;

import com.instabug.survey.models.Survey;

/** A survey waiting in the presentation queue; shown by ShowSurveyRunnable when its turn comes. */
class ShowSurveyTask implements Runnable {

    final SurveyDisplayManager displayManager;
    final Survey survey;

    ShowSurveyTask(SurveyDisplayManager displayManager, Survey survey) {
        this.displayManager = displayManager;
        this.survey = survey;
    }

    @Override
    public void run() {
        // A new ShowSurveyRunnable does the work on each run, reading this task's manager and
        // survey.
        new ShowSurveyRunnable(this).run();
    }
}
