package com.instabug.library.internal.storage.cache.db.contract.apm

/**
 * The cascade to apm_flow_attribute runs only with foreign keys on, as DatabaseManager sets them.
 */
object ApmAppFlowEntry {
    /** Deletes every app flow; their attributes go with them. */
    const val DELETE_ALL = "DELETE FROM apm_flow"
}
