package com.instabug.apm.cache.model

/** A stored lifecycle event of a fragment span. */
data class FragmentEventsCacheModel(val name: String, val startTime: Long, val duration: Long)
