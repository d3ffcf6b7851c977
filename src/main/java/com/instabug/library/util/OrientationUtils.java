/*
 * Tells whether the activity's current configuration is landscape. Portrait and undefined
 * orientations both give false.
 */
package com.instabug.library.util;

import android.app.Activity;
import android.content.res.Configuration;

public final class OrientationUtils {
    private OrientationUtils() {
    }

    public static boolean isInLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
