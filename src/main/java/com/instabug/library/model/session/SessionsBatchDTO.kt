package com.instabug.library.model.session

/** Sessions sent together, with the keys that all of them share. */
data class SessionsBatchDTO(
    val commonKeys: Map<String, Any?>,
    val sessions: List<Map<String, Any?>>,
)
