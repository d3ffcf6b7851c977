package com.instabug.apm.cache.model

/** A screen's loading as it is cached with its UI trace: each of its metrics, in µs, by key. */
class ScreenLoadingCache(private val metrics: Map<String, Long>) {
    /**
     * Always the map given at construction, never null here.
     */
    fun metrics(): Map<String, Long>? = metrics
}
