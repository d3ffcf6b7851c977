package com.instabug.library.util;

import android.util.Log;

import com.instabug.library.logging.disklogs.DiskLogger;

/**
 * The SDK's logger: lines go to logcat under the caller's tag, and to the log file while the disk
 * logging level is above 0.
 */
public final class InstabugSDKLogger {
    /**
     * Set and read from any thread; volatile makes a change visible at once.
     */
    private static volatile int diskLoggingLevel;

    private InstabugSDKLogger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
        DiskLogger.log(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        DiskLogger.log(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        DiskLogger.log(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        DiskLogger.log(tag, message);
    }

    /**
     * Logcat gets the stack trace. The file line holds only the throwable's class and message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        DiskLogger.log(tag, message + ": " + throwable);
    }

    /** Level 0 turns disk logging off. */
    public static void onDiskLoggingLevelChanged(int level) {
        diskLoggingLevel = level;
    }

    public static int getDiskLoggingLevel() {
        return diskLoggingLevel;
    }
}
