package com.instabug.crash.models

/** What the app's [com.instabug.crash.OnCrashSentCallback] learns of a sent report. */
data class CrashMetadata(
    val serverToken: String?,
    val name: String,
    val type: String,
    val message: String?,
    val userAttributes: Map<String, String>?,
    val rateLimited: Boolean
)
