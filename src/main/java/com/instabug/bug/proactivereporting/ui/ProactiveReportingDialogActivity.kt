package com.instabug.bug.proactivereporting.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.instabug.bug.BugFacade
import com.instabug.bug.model.Bug
import com.instabug.bug.view.ToolbarTitleHost
import com.instabug.bug.view.disclaimer.DisclaimerFragment
import com.instabug.bug.view.disclaimer.DisclaimerItem
import com.instabug.bug.view.reporting.frustratingexperience.FrustratingExperienceFragment

/**
 * The proactive prompt: the report of the frustrating experience just detected. The manager that
 * shows it takes its showing as the last modal time, that the next prompt keeps its gap from.
 */
class ProactiveReportingDialogActivity : FragmentActivity(), ToolbarTitleHost, DisclaimerFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation. After a recreation the fragment comes back by itself,
        // and the bug being written must not be replaced by a new one.
        if (savedInstanceState == null) {
            // A missing id extra gives 0.
            BugFacade.getReportingState().currentBug = Bug(intent.getLongExtra(KEY_INTERNAL_ID, 0))
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, FrustratingExperienceFragment.newInstance(intent.getStringExtra(KEY_TYPE)))
                .commit()
        }
    }

    /**
     * The activity's own title serves as the bar title.
     */
    override fun getToolbarTitle(): CharSequence = title

    override fun setToolbarTitle(title: String) {
        this.title = title
    }

    /** No row of the report data opens more of it. */
    override fun onDisclaimerItemSelected(disclaimerItem: DisclaimerItem) {}

    companion object {
        private const val KEY_TYPE = "frustrating_experience_type"
        private const val KEY_INTERNAL_ID = "frustrating_experience_internal_id"

        @JvmStatic
        fun createIntent(activity: Activity, type: String, internalId: Long): Intent =
            Intent(activity, ProactiveReportingDialogActivity::class.java)
                .putExtra(KEY_TYPE, type)
                .putExtra(KEY_INTERNAL_ID, internalId)
    }
}
