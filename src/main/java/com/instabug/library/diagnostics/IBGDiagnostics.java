/*
 * Sends the SDK's non-fatal errors to the SDK logger under its own tag.
 */
package com.instabug.library.diagnostics;

import androidx.annotation.Nullable;

import com.instabug.library.util.InstabugSDKLogger;

/**
 * Records the SDK's own non-fatal errors.
 */
public final class IBGDiagnostics {
    private static final String TAG = "IBG-Diagnostics";

    private IBGDiagnostics() {
    }

    public static void reportNonFatal(Throwable throwable, String message) {
        InstabugSDKLogger.e(TAG, message, throwable);
    }

    /**
     * Logs twice: once with the throwable under the diagnostics tag, and once as a plain message
     * under the caller's tag.
     */
    public static void reportNonFatalAndLog(@Nullable Throwable throwable, String message, String tag) {
        reportNonFatal(throwable, message);
        InstabugSDKLogger.e(tag, message);
    }
}
