package com.instabug.crash.settings

import com.instabug.commons.preferences.CrashPreferences.createPreferenceProperty
import com.instabug.library.util.TimeUtils

/**
 * The crash requests' rate limit: when the backend refuses them, [limitedUntil] is the period, in
 * seconds from the start of the refused request, in which no more are sent.
 */
class CrashSettings private constructor() {
    /**
     * 0 means no request is in flight and no limit applies.
     */
    var lastRequestStartedAt: Long by createPreferenceProperty("crash_last_request_started_at" to 0L)
    var lastSentAt: Long by createPreferenceProperty("crash_last_sent_at" to 0L)
    /**
     * Seconds, not milliseconds.
     */
    var limitedUntil: Int by createPreferenceProperty("crash_limited_period" to 0)

    /**
     * With a start of 1,000,000 ms and a limit of 60 s, requests are held back until 1,060,000 ms.
     * A start of 0 is never limited.
     */
    val isRateLimited: Boolean
        get() = lastRequestStartedAt != 0L &&
                TimeUtils.currentTimeMillis() < lastRequestStartedAt + limitedUntil * 1000L

    companion object {
        /**
         * One lazily made instance per process, backed by stored preferences.
         */
        private val settings by lazy { CrashSettings() }

        @JvmStatic
        fun getInstance(): CrashSettings = settings
    }
}
