/*
 * Locates and creates a session directory's bg_anr subdirectory and the trace files inside it.
 * Lookups match exact file names, so each trace state name maps to one file.
 */
package com.instabug.bganr

import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.caching.SessionCacheDirectory
import java.io.File
import java.io.IOException

internal class BgAnrCacheDirectory(
    private val parentDir: SessionCacheDirectory,
) : FileCacheDirectory {

    /**
     * Returns null when there is no current session directory.
     */
    override fun getFileDirectory(): File? {
        return parentDir.currentSessionDirectory?.let { bgAnrDirectory(it) }
    }

    companion object BgAnrFileLocator {

        /**
         * Creates the bg_anr directory and an empty trace-bl.txt if they are missing, and returns
         * the existing file otherwise; file creation can throw IOException.
         */
        @Throws(IOException::class)
        fun createBaselineTraceFile(sessionDir: File): File {
            val bgAnrDir = bgAnrDirectory(sessionDir)
            if (!bgAnrDir.exists()) {
                bgAnrDir.mkdirs()
            }
            return File(bgAnrDir.absolutePath + File.separator + "trace-bl.txt").apply {
                if (!exists())
                    createNewFile()
            }
        }

        /**
         * Returns null when the session directory cannot be listed; a plain file named bg_anr is
         * ignored.
         */
        fun findBgAnrDirectory(sessionDir: File): File? =
            sessionDir.listFiles(::isBgAnrDirectory)?.firstOrNull()

        fun findBaselineTraceFile(sessionDir: File): File? =
            findBgAnrDirectory(sessionDir)?.listFiles(::isBaselineTraceFile)?.firstOrNull()

        fun findValidatedTraceFile(sessionDir: File): File? =
            findBgAnrDirectory(sessionDir)?.listFiles(::isValidatedTraceFile)?.firstOrNull()

        private fun bgAnrDirectory(sessionDir: File): File =
            File(sessionDir.absolutePath + File.separator + "bg_anr")

        private fun isBgAnrDirectory(file: File): Boolean =
            file.isDirectory && file.name == "bg_anr"

        private fun isBaselineTraceFile(file: File): Boolean =
            file.name == "trace-bl.txt"

        private fun isValidatedTraceFile(file: File): Boolean =
            file.name == "trace-vld.txt"
    }
}
