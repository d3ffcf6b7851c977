package com.instabug.apm.networkinterception.configuration

/** The query parameters that keyword sanitization drops unless other keywords are set. */
internal object SanitizationDefaults {
    /**
     * Returns a new read-only set on each call.
     */
    fun keywords(): Set<String> = setOf("token", "application_token", "password", "email")
}
