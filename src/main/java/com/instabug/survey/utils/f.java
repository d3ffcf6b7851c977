package com.instabug.survey.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

public final class f {
    private f() {
    }

    /** Hides the keyboard of the app's screen before a survey or an announcement covers it. */
    public static void b() {
        Activity activity = InstabugInternalTrackingDelegate.getInstance().getTargetActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
