package com.instabug.apm.uitrace.util

import android.app.Activity

/** The names that UI traces give an activity's screen. */
object ActivityNameResolver {
    /**
     * Simple name without package, so same-named activities in different packages share one screen
     * name.
     */
    @JvmStatic
    fun getScreenName(activity: Activity): String = activity.javaClass.simpleName

    @JvmStatic
    fun getScreenNameFromClass(activityClass: Class<*>): String = activityClass.simpleName
}
