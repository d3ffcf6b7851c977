/*
 * Report screen for frustrating-experience reports, built on ReportFragment. It supplies its own
 * header, hint and accessibility texts, gets its presenter from BugServiceLocator, and hides the
 * extra fields view. newInstance is the entry point and passes an optional category through the
 * fragment arguments.
 */
package com.instabug.bug.view.reporting.frustratingexperience

import android.os.Bundle
import android.view.View
import com.instabug.bug.R
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.view.reporting.ReportFragment
import com.instabug.bug.view.reporting.ReportPresenter

internal class FrustratingExperienceFragment : ReportFragment() {

    override fun createPresenter(): ReportPresenter =
        BugServiceLocator.getReportPresenter(this)

    override fun getCloseContentDescriptionRes(): Int = R.string.ibg_core_ic_close_frustrating_experience_content_description

    override fun getSendContentDescriptionRes(): Int = R.string.ibg_frustrating_experience_send_content_description

    override fun getHint(): String = getLocalizedString(R.string.IBGFrustratingExperienceHint)

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        super.initViews(view, savedInstanceState)
        // Runs after the base setup, so this visibility is the last one set and the extra fields
        // view stays hidden.
        extraFieldsView.visibility = View.GONE
    }

    override fun getHeaderText(): String = getLocalizedString(R.string.frustrating_experience_header)

    companion object {
        @JvmStatic
        fun newInstance(reportCategory: String?): FrustratingExperienceFragment =
            create(reportCategory)

        private fun create(reportCategory: String?) =
            FrustratingExperienceFragment().apply {
                // When the category is null, no arguments Bundle is attached at all, so readers of
                // "bug_message" find no arguments rather than an empty value.
                if (reportCategory != null) {
                    val args = Bundle()
                    args.putString("bug_message", reportCategory)
                    arguments = args
                }
            }
    }
}
