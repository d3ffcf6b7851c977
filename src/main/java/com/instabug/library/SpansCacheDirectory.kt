package com.instabug.library

/** The cache directory of the spans' files, such as the repro screenshots. */
interface SpansCacheDirectory

/** A spans cache directory that can be watched. */
interface WatchableSpansCacheDirectory : SpansCacheDirectory
