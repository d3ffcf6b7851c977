/*
 * Shows the welcome message for the state in the launching intent and turns off its automatic
 * showing once created; newIntent starts it with that state, and the done button closes it.
 */
package com.instabug.bug.onboardingbugreporting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.instabug.bug.R
import com.instabug.bug.settings.BugSettings
import com.instabug.library.settings.SettingsManager

/** The welcome message for its state; once it has shown, it no longer shows on its own. */
class OnboardingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.instabug_lyt_onboarding)
        // Any state other than beta, including a missing extra that defaults to live, shows the
        // general message.
        findViewById<TextView>(R.id.instabug_onboarding_message)!!.setText(
            when (intent.getIntExtra(KEY_STATE, BugSettings.WELCOME_MESSAGE_LIVE)) {
                BugSettings.WELCOME_MESSAGE_BETA -> R.string.instabug_str_welcome_beta_message
                else -> R.string.instabug_str_welcome_message
            }
        )
        // This runs on each creation, so one showing is enough to stop later automatic ones; a
        // null instance stores nothing.
        SettingsManager.getInstance()?.setShouldAutoShowOnboarding(false)
        findViewById<View>(R.id.instabug_onboarding_done)!!.setOnClickListener { finish() }
    }

    companion object {
        private const val KEY_STATE = "welcome_message_state"

        @JvmStatic
        fun newIntent(activity: Activity, state: Int): Intent =
            Intent(activity, OnboardingActivity::class.java).putExtra(KEY_STATE, state)
    }
}
