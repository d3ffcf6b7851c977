package com.instabug.apm.util.view

import android.app.Activity

/**
 * Any class under com.instabug., including subpackages, is excluded.
 */
object ViewUtils {
    /** Whether the activity is one of the SDK's own, whose screens APM leaves out. */
    @JvmStatic
    fun isExcludedActivity(activity: Activity): Boolean = activity.javaClass.name.startsWith("com.instabug.")
}
