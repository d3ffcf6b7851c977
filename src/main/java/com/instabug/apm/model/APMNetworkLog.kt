package com.instabug.apm.model

/** A network request of the app as APM logs it; its headers are JSON objects as text. */
class APMNetworkLog {
    var url: String? = null
    var requestHeaders: String? = null
    var requestBody: String? = null
    var responseHeaders: String? = null
    var responseBody: String? = null
    /**
     * 0 until a response code is set.
     */
    var responseCode: Int = 0

    /** Whether the app's network log listener has changed it. */
    var isModified: Boolean = false
}
