package com.instabug.bug.settings;

import com.instabug.bug.extendedbugreport.ExtendedBugReport;

import java.util.Collections;
import java.util.List;

/** The bug reporting's settings of the host app. */
public class BugSettings {
    /** The welcome message's state; 2 turns it off. */
    public static final int WELCOME_MESSAGE_LIVE = 0;
    public static final int WELCOME_MESSAGE_BETA = 1;

    /**
     * Created when the class loads, so every caller shares this one instance.
     */
    private static final BugSettings INSTANCE = new BugSettings();

    public static BugSettings getInstance() {
        return INSTANCE;
    }

    public int getWelcomeMessageState() {
        return WELCOME_MESSAGE_LIVE;
    }

    /** The fields that the host app adds to the report form. */
    public List<?> getExtraReportFields() {
        // This list can't be modified, so callers must copy it before adding fields.
        return Collections.emptyList();
    }

    public ExtendedBugReport.ExtendedBugReportMode getExtendedBugReportMode() {
        // Extended reports are always off here.
        return ExtendedBugReport.ExtendedBugReportMode.DISABLED;
    }
}
