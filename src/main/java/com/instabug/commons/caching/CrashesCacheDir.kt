package com.instabug.commons.caching

import com.instabug.library.core.InstabugCore
import com.instabug.library.util.TimeUtils
import java.io.File

/**
 * The crash features' files of each session, in a directory named after the session under the
 * directory [root] gives: the running session's, created with its start-time file ("<millis>-sst")
 * when first asked for, and those of earlier runs. A feature that reads the earlier sessions'
 * files watches the cache under its id; the earlier sessions' directories are deleted once every
 * watcher has consented to their cleansing.
 */
class CrashesCacheDir(private val root: () -> File?) : SessionCacheDirectory {
    /** Each watcher's id, with whether it consented to the cleansing. */
    private val watchers = mutableMapOf<Int, Boolean>()

    override val currentSessionDirectory: File?
        @Synchronized get() {
            // With no running session or no root the result is null, and nothing is created.
            val sessionId = InstabugCore.getRunningSession()?.id ?: return null
            val directory = root()?.let { File(it, sessionId) } ?: return null
            // mkdirs is true only when it creates the directory now, so the start-time file is
            // written once per session.
            if (directory.mkdirs()) File(directory, "${TimeUtils.currentTimeMillis()}$START_TIME_SUFFIX").createNewFile()
            return directory
        }

    override val oldSessionsDirectories: List<File>
        get() {
            val running = InstabugCore.getRunningSession()?.id
            // With no running session every directory counts as old.
            return root()?.listFiles { file -> file.isDirectory && file.name != running }?.toList().orEmpty()
        }

    @Synchronized
    fun addWatcher(watcherId: Int) {
        // Adding a watcher again withdraws its earlier consent.
        watchers[watcherId] = false
    }

    @Synchronized
    fun removeWatcher(watcherId: Int) {
        watchers.remove(watcherId)
        cleanseIfConsented()
    }

    @Synchronized
    fun consentOnCleansing(watcherId: Int) {
        if (watcherId in watchers) watchers[watcherId] = true
        cleanseIfConsented()
    }

    private fun cleanseIfConsented() {
        // all is true on an empty map, so once no watchers are left the old directories are
        // deleted.
        if (watchers.values.all { it }) oldSessionsDirectories.forEach(File::deleteRecursively)
    }

    companion object {
        private const val START_TIME_SUFFIX = "-sst"

        /** The file whose name holds the session's start time, if the session has one. */
        @JvmStatic
        fun startTimeFile(sessionDir: File): File? =
            sessionDir.listFiles { file -> file.name.endsWith(START_TIME_SUFFIX) }?.firstOrNull()
    }
}
