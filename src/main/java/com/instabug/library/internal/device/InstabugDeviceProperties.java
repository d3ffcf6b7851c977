package com.instabug.library.internal.device;

import android.content.Context;

public final class InstabugDeviceProperties {
    private InstabugDeviceProperties() {
    }

    /** A tablet's smallest side is at least 600dp. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp ignores orientation, so a device counts the same either way.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
