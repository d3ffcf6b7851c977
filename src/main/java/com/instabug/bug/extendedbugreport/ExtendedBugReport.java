package com.instabug.bug.extendedbugreport;

/** The report form's extra fields. */
public class ExtendedBugReport {
    /**
     * DISABLED is the only value a mode can take.
     */
    public enum ExtendedBugReportMode {
        DISABLED
    }
}
