package com.instabug.library.core;

import com.instabug.library.diagnostics.IBGDiagnostics;

/**
 * The core API that the SDK's features call.
 */
public final class InstabugCore {
    private InstabugCore() {
    }

    public static void reportError(Throwable throwable, String message) {
        IBGDiagnostics.reportNonFatal(throwable, message);
    }
}
