package com.instabug.library.core.plugin

/** An option that a feature offers in the SDK's prompt, with the options under it. */
class PluginPromptOption {
    var order = 0
    var icon = 0
    var title: String? = null
    var description: String? = null
    var notificationCount = 0
    var isInitialScreenshotRequired = false
    /**
     * Null when the option has no sub-options; entries may also be null.
     */
    var subOptions: ArrayList<PluginPromptOption?>? = null
    var promptOptionIdentifier = 0
}
