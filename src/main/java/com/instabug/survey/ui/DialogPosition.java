package com.instabug.survey.ui;

/** Where a survey's dialog stands, which sets its height (SurveyDimensions). */
public enum DialogPosition {
    /**
     * SurveyActivity sizes its window with this position.
     */
    PRIMARY,
    SECONDARY,
    TERTIARY
}
