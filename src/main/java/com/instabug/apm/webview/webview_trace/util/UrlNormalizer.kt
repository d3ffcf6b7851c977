package com.instabug.apm.webview.webview_trace.util

internal class UrlNormalizer : UrlSanitizer {

    companion object {
        private val SCHEME_REGEX = Regex("^[a-z][a-z0-9+.-]*://.*", RegexOption.IGNORE_CASE)
    }

    /**
     * Null passes through as null. Only a missing scheme is added; the rest of the string is left
     * unchanged.
     */
    override fun invoke(url: String?): String? {
        return url?.withDefaultScheme()
    }

    private fun String.withDefaultScheme(): String {
        return if (SCHEME_REGEX.matches(this)) {
            this
        } else {
            "https://$this"
        }
    }

}
