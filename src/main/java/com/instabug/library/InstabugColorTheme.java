package com.instabug.library;

/** The light or dark colours of the SDK's screens. */
public enum InstabugColorTheme {
    /**
     * The order fixes each value's ordinal, so reordering changes it.
     */
    InstabugColorThemeLight,
    InstabugColorThemeDark
}
