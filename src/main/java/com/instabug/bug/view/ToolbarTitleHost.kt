package com.instabug.bug.view

/** A screen whose bar title the screens it hosts may change. */
interface ToolbarTitleHost {
    fun getToolbarTitle(): CharSequence

    /**
     * Takes a String, though the getter may return any CharSequence.
     */
    fun setToolbarTitle(title: String)
}
