package com.instabug.survey.common.models;

/** Whether a survey can be shown. */
public enum Availability {
    /**
     * The only constant, so code comparing against it has no other case.
     */
    NOT_AVAILABLE
}
