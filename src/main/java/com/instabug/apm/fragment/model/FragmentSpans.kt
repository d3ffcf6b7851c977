/*
 * Holds a named fragment's optional session id and a mutable list of its lifecycle events.
 */
package com.instabug.apm.fragment.model

data class FragmentSpans(
    val name: String,
    val sessionId: String? = null,
    val events: MutableList<FragmentSpansEvent> = mutableListOf()
)
