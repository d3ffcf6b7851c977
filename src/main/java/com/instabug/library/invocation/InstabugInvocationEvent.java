package com.instabug.library.invocation;

/** What the user does to open the SDK. */
public enum InstabugInvocationEvent {
    /**
     * No user action opens the SDK.
     */
    NONE,
    SCREENSHOT
}
