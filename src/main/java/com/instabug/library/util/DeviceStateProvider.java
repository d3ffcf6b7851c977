/*
 * Reads device and app facts from the platform: the OS API level and the host app's version name.
 */
package com.instabug.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

public final class DeviceStateProvider {
    private DeviceStateProvider() {
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The host app's version name, or null when it can't be read. */
    @Nullable
    public static String getAppVersion(@Nullable Context context) {
        if (context == null) return null;
        try {
            // Flags 0 asks for only the basic package info, which carries versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
