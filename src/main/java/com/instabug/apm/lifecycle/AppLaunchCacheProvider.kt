package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheEntry
import com.instabug.apm.model.LaunchStage
import com.instabug.apm.model.StageTiming
import java.util.Collections

/** Builds the cache entry of a launch from its stage timings; null without an activity start. */
interface AppLaunchCacheProvider {
    /**
     * The tracker passes the activity's class name and cold, warm or hot.
     */
    fun createLaunchCache(
        screenName: String,
        type: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): AppLaunchCacheEntry?
}

/**
 * The stage timings of the launch under way. [isEalEnabled] is on while the app ends its launches
 * itself; this SDK has no API for that, so it stays off.
 */
class AppLaunchDataRepository {
    /**
     * Synchronized map; a stage never timed has no key, and a key may also hold null.
     */
    val appLaunchStages: MutableMap<LaunchStage, StageTiming?> = Collections.synchronizedMap(mutableMapOf())
    val isEalEnabled: Boolean = false
}
