package com.instabug.apm.appflow

import com.instabug.apm.appflow.model.AppFlow

/** Puts the flows to keep first: ended ones before those in progress, then the newest first. */
internal class AppFlowOrderComparator : Comparator<AppFlow> {
    /**
     * Ended flows come first. Within each group a larger startTimeMicro comes first, so 300 sorts
     * before 100.
     */
    override fun compare(first: AppFlow, second: AppFlow): Int =
        compareBy<AppFlow>({ !it.isEnded }, { -it.startTimeMicro }).compare(first, second)
}
