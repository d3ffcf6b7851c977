package com.instabug.bug.model

/** A bug report, by the [internalId] of what it reports; [externalId] is the backend's id of that. */
class Bug(val internalId: Long) {
    /**
     * Volatile, so an external id written on one thread is seen by reads on another.
     */
    @Volatile
    var externalId: String? = null
    var type: String? = null
    var category: String? = null
    var message: String? = null
}
