package com.instabug.library.tracking

/** Tells when the app first came to the foreground. */
interface FirstFGTimeProvider {
    /**
     * invoke lets callers write FirstFGTimeProvider() to get an instance.
     */
    companion object Factory {
        operator fun invoke(): FirstFGTimeProvider = object : FirstFGTimeProvider {}
    }
}
