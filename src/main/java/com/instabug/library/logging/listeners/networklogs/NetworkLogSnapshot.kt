package com.instabug.library.logging.listeners.networklogs

/** A network log as the app's listener sees it; the listener returns it changed with copy(). */
data class NetworkLogSnapshot(
    val url: String?,
    val requestHeaders: Map<String, *>?,
    val requestBody: String?,
    val responseHeaders: Map<String, *>?,
    val responseBody: String?,
    val responseCode: Int,
)
