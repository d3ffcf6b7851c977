/*
 * Holds one cached fragment span, its session id and its mutable event list.
 */
package com.instabug.apm.cache.model

data class FragmentSpansCacheModel(
    val id: Long,
    val name: String,
    val sessionId: Long,
    val events: MutableList<FragmentEventsCacheModel> = mutableListOf()
)
