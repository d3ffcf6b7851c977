package com.instabug.terminations.cache

/** Caches the terminations until they are sent. */
interface TerminationsCachingManager
