package com.instabug.terminations.cache

import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import java.io.File

/** The terminations' files: the terminations directory of the running session's crashes directory. */
internal class TerminationsFileCache(private val crashesCacheDirectory: SessionCacheDirectory) : FileCacheDirectory {
    override fun getFileDirectory(): File? =
        crashesCacheDirectory.currentSessionDirectory?.let { File(it, "terminations") }
}
