package com.instabug.crash

import com.instabug.crash.models.CrashMetadata

/** The app's hook, called with each crash report that the SDK has sent. */
fun interface OnCrashSentCallback {
    /**
     * Also called for crashes held back by the rate limit. Their serverToken then has the
     * rate-limited prefix.
     */
    fun onCrashSent(crashMetaData: CrashMetadata)
}
