package com.instabug.apm.cache.model

/** An app launch: its type ("cold", "warm" or "hot"), first screen, start, duration in µs. */
class AppLaunchCacheEntry {
    var screenName: String = ""
    var type: String = ""
    var startTime: Long = 0
    /**
     * In µs, like startTime. It stays 0 until set.
     */
    var duration: Long = 0
    var params: MutableMap<String, String> = mutableMapOf()
}
