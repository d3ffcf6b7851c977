package com.instabug.survey;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.survey.common.SurveyDisplayManager;

/** The surveys' manager: there is one while the SDK runs, none before its start. */
public class SurveysManager {
    private static final SurveysManager INSTANCE = new SurveysManager();

    @Nullable
    public static SurveysManager getInstance() {
        // Null whenever Instabug is disabled, so callers check on each use. The instance itself is
        // made at class load.
        return Instabug.isEnabled() ? INSTANCE : null;
    }

    /** A survey or an announcement is being shown: the display queue lets go of its runnables. */
    public void resetDisplayManager() {
        SurveyDisplayManager.getInstance().reset();
    }
}
