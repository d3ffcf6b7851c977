/*
 * Callback for a frustrating experience event, implementable as a lambda.
 */
package com.instabug.bug.proactivereporting

import com.instabug.library.frustratingexperience.FrustratingExperienceEvent

fun interface FrustratingExperienceListener {
    fun onFrustratingExperienceEvent(event: FrustratingExperienceEvent)
}
