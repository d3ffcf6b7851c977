package com.instabug.library

/** A spans cache directory that can be watched. */
fun interface WatchableSpansCacheDirectory : SpansCacheDirectory
