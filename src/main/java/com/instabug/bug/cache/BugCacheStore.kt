package com.instabug.bug.cache

/** The store under the bug caches; no part of the bug reporting reads it yet. */
class BugCacheStore
