package com.instabug.survey.utils;

import android.app.Activity;

import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.KeyboardUtils;

public final class SurveyKeyboardUtils {
    private SurveyKeyboardUtils() {
    }

    /** Hides the keyboard of the app's screen before a survey or an announcement covers it. */
    public static void hideKeyboard() {
        Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
        // With no target activity there is nothing to hide, and the call does nothing.
        if (activity != null) {
            KeyboardUtils.hide(activity);
        }
    }
}
