package com.instabug.bug.invocation.invocationdialog

import java.io.Serializable

/** An entry of the invocation dialog, with the entries under it. */
open class InvocationItem : Serializable {
    var order = 0
    var icon = 0
    var title: String? = null
    var description: String? = null
    var notificationCount = 0
    var isInitialScreenshotRequired = false
    var parentItem: InvocationItem? = null
    /**
     * Null or empty marks a leaf, and the dialog then acts on the entry itself.
     */
    var subItems: ArrayList<InvocationItem>? = null
    var identifier = 0
}

/** An entry that the dialog sets apart from the ordered ones. */
class SpecialInvocationItem : InvocationItem()
