package com.instabug.apm.webview.webview_trace.util

/** Cleans a web view's URL before it is kept. */
internal fun interface UrlSanitizer {
    /**
     * Both the URL and the result may be null. Being a fun interface, it can be implemented by a
     * lambda.
     */
    operator fun invoke(url: String?): String?
}
