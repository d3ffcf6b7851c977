package com.instabug.library.frustratingexperience

import com.instabug.library.core.eventbus.eventpublisher.EventBus

/** What happens to a frustrating experience of the user, by its [internalId]. */
sealed class FrustratingExperienceEvent(val internalId: Long) {
    /** The experience was seen; [type] is its kind. */
    class Detected(val type: String, internalId: Long) : FrustratingExperienceEvent(internalId)

    /** The experience reached the backend, which knows it as [externalId]. */
    class Synced(internalId: Long, val externalId: String?) : FrustratingExperienceEvent(internalId)

    /** The bug report of the experience was saved. */
    class BugReportSaved(internalId: Long) : FrustratingExperienceEvent(internalId)
}

/** The frustrating experiences' events, for the features that act on them. */
object FrustratingExperienceEventBus : EventBus<FrustratingExperienceEvent>()
