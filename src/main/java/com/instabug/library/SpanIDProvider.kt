package com.instabug.library

/** Gives the id of the current app launch. */
interface SpanIDProvider {
    /**
     * Non-null by its Kotlin type, so Java implementers must not return null.
     */
    val spanId: String
}
