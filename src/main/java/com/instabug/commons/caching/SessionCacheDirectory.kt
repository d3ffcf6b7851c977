package com.instabug.commons.caching

import java.io.File

/** Files kept per session of the app: the running session's directory and those of earlier ones. */
interface SessionCacheDirectory {
    /**
     * The list may be empty and the directory null when none can be had.
     */
    val oldSessionsDirectories: List<File>
    val currentSessionDirectory: File?
}
