package com.instabug.library

import java.io.File

/** Files kept per span (a session of the app), each span in a directory of its own. */
fun interface SpansCacheDirectory {
    /**
     * Callers must handle null, when no directory can be given for the span.
     */
    fun getSpanDirectory(spanId: String): File?
}
