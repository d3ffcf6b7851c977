/*
 * Handle whose dispose removes a subscriber; EventBus.subscribe returns one.
 */
package com.instabug.library.core.eventbus.eventpublisher

fun interface IBGDisposable {
    fun dispose()
}
