package com.instabug.commons.caching

import java.io.File

/** A cache directory with one directory per session. */
interface SessionCacheDirectory {
    /** The running session's directory; null while there is none. */
    val currentSessionDirectory: File?
}
