/*
 * Keeps the early capture flag in private shared preferences so it survives restarts. With a null
 * context, reads return false and writes do nothing.
 */
package com.instabug.early_crash.configurations

import android.content.Context
import android.content.SharedPreferences

internal class EarlyCrashPreferences(private val context: Context?) {

    /**
     * Opened on first access and then reused.
     */
    private val preferences: SharedPreferences? by lazy {
        context?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    private val editor: SharedPreferences.Editor? by lazy {
        preferences?.edit()
    }

    fun isEarlyCaptureEnabled(): Boolean = preferences?.getBoolean(KEY_EARLY_CAPTURE, false) ?: false

    companion object {
        private const val PREFERENCES_NAME = "instabug_crash_minimal"
        private const val KEY_EARLY_CAPTURE = "an_crash_early_capture"
    }

    fun setEarlyCaptureEnabled(enabled: Boolean) {
        // Uses the single lazily created editor; apply commits the change in memory at once and
        // writes it to disk asynchronously.
        editor?.putBoolean(KEY_EARLY_CAPTURE, enabled)?.apply()
    }

}
