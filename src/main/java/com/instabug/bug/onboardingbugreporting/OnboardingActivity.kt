package com.instabug.bug.onboardingbugreporting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.instabug.bug.R
import com.instabug.library.settings.SettingsManager

/** The welcome message; once it has shown, it no longer shows on its own. */
class OnboardingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.instabug_lyt_onboarding)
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
