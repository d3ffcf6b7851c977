package com.instabug.commons.models

import java.util.UUID

/** What an incident is known by: [uuid] also names its directory in the caches. */
class IncidentMetadata(val uuid: String?) {
    object Factory {
        /**
         * Gives a new random id on each call.
         */
        fun create() = IncidentMetadata(UUID.randomUUID().toString())
    }
}
