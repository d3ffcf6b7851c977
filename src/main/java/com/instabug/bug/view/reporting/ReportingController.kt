package com.instabug.bug.view.reporting

import com.instabug.bug.userConsent.ConsentManager
import com.instabug.bug.view.reporting.frustratingexperience.FrustratingExperiencePresenter

/** Makes the presenter of a report screen. */
interface ReportingController {
    fun createPresenter(view: ReportView): BaseReportPresenter
}

/** The frustrating experience's report is the one report screen, so it gets its presenter. */
class DefaultReportingController(private val consentManager: ConsentManager) : ReportingController {
    /**
     * Every view gets this presenter, sharing the one consent manager given to the controller.
     */
    override fun createPresenter(view: ReportView): BaseReportPresenter =
        FrustratingExperiencePresenter(view, consentManager)
}
