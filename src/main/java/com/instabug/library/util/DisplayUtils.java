package com.instabug.library.util;

import android.app.Activity;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The height of the activity's display, in pixels. */
    public static int getDisplayHeightInPx(Activity activity) {
        // Follows the current configuration, so the value changes when the device rotates.
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
