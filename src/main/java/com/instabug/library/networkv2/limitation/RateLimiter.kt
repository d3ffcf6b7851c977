package com.instabug.library.networkv2.limitation

/** The rate limit of the requests for [T], read from [settings]; [onLimited] is told of a [T] held back. */
class RateLimiter<T, S>(private val settings: S, private val onLimited: (T) -> Unit)
