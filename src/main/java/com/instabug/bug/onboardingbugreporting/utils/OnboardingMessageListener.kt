package com.instabug.bug.onboardingbugreporting.utils

/** Shows the welcome message on its own or for a given state. */
interface OnboardingMessageListener {
    /**
     * The listener decides by itself whether to show, unlike showOnboardingForState.
     */
    fun checkAutoShow()

    fun showOnboardingForState(state: Int)
}
