package com.instabug.commons.diagnostics.configurations

import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty

/** The backend's switch of the exit diagnostics ("exit_info"), kept for the next starts. */
internal class DiagnosticsConfigProvider {
    /**
     * This is a stored preference, so it survives restarts. It is false until the backend turns it
     * on.
     */
    private var enabled: Boolean by createPreferenceProperty("exit_info_enabled" to false)

    fun isExitInfoEnabled() = enabled

    /**
     * Takes effect for the next report and for later starts of the app.
     */
    fun setExitInfoEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
