package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.CacheExecutor
import org.json.JSONObject

/** The early crashes kept until they are sent, each under its id; each operation runs on [CacheExecutor]. */
internal interface EarlyCrashCache {
    /**
     * Null when nothing is stored; otherwise the crash's id paired with its JSON.
     */
    fun getMostRecentCrash(execMode: CacheExecutor): Pair<String, JSONObject>?
    fun deleteCrash(id: String, execMode: CacheExecutor)
    fun clearCrashes(execMode: CacheExecutor)
    fun saveCrash(crashTimestamp: Long, crashJson: JSONObject, execMode: CacheExecutor)
    /**
     * These ids are what readCrash and deleteCrash take.
     */
    fun getCrashIds(execMode: CacheExecutor): List<String>
    fun readCrash(id: String, execMode: CacheExecutor): JSONObject?
    fun deleteOldestCrashes(maxCrashes: Int, execMode: CacheExecutor)
}
