/*
 * Presenter for frustrating-experience reports on top of BaseReportPresenter. The title and
 * comment hint are looked up as custom placeholder texts, falling back to the header and hint the
 * view provides. Extended report options are enabled from the global BugSettings and not per
 * report.
 */
package com.instabug.bug.view.reporting.frustratingexperience

import com.instabug.bug.extendedbugreport.ExtendedBugReport
import com.instabug.bug.settings.BugSettings
import com.instabug.bug.userConsent.ConsentManager
import com.instabug.bug.view.reporting.BaseReportPresenter
import com.instabug.bug.view.reporting.ReportView
import com.instabug.library.InstabugCustomTextPlaceHolder
import com.instabug.library.util.PlaceHolderUtils

internal class FrustratingExperiencePresenter(view: ReportView, userConsentsManager: ConsentManager) :
    BaseReportPresenter(view, userConsentsManager) {

    override fun getReportTypeName(): String = "Frustrating experience"

    override fun getTitle(): String {
        var headerText = ""
        // The view reference may be null or already cleared; either way an empty string becomes
        // the fallback text.
        if (view != null) headerText =
            view.get()?.headerText.orEmpty()

        return PlaceHolderUtils.getPlaceHolder(
            InstabugCustomTextPlaceHolder.Key.FRUSTRATING_EXPERIENCE_TITLE,
            headerText
        )
    }

    override fun getCommentFieldHint(): String {
        var hint = ""
        if (view != null) hint = view.get()?.hint.orEmpty()

        return PlaceHolderUtils.getPlaceHolder(
            InstabugCustomTextPlaceHolder.Key.COMMENT_FIELD_HINT_FOR_FRUSTRATING_EXPERIENCE,
            hint
        )
    }

    public override fun hasExtendedReportOptions(): Boolean {
        val extraFields = BugSettings.getInstance().extraReportFields
        // Example: no extra fields and mode DISABLED gives false; either extra fields or any other
        // mode gives true.
        return extraFields.isNotEmpty() ||
            BugSettings.getInstance().extendedBugReportMode !== ExtendedBugReport.ExtendedBugReportMode.DISABLED
    }
}
