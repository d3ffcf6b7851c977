package com.instabug.terminations

import android.content.Context
import com.instabug.commons.caching.SessionCacheDirectory
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.tracking.FirstFGTimeProvider
import com.instabug.terminations.cache.TerminationsCachingManager

/** Records the terminations while the app's crashes are reported, so that a crash is not taken for one. */
internal class CrashTerminationsDispatcher(
    private val context: Context,
    private val crashesCacheDirectory: SessionCacheDirectory,
    private val cacheDirectoryFactory: CacheDirectoryFactory,
    private val firstFGTimeProvider: FirstFGTimeProvider,
    private val cachingManager: TerminationsCachingManager,
    private val reproScreenshotsDirectory: WatchableSpansCacheDirectory
) : TerminationsDispatcher
