package com.instabug.library.core.eventbus.instabugeventbus.operators

import com.instabug.library.core.eventbus.eventpublisher.EventBus

/** A bus that hands on each event of this one whose [selector] key differs from the last one's. */
fun <T, K> EventBus<T>.distinctBy(selector: (T?) -> K?): EventBus<T> {
    val distinct = EventBus<T>()
    // Starts as the new bus itself, a key no selector is expected to return, so the first event
    // passes.
    var lastKey: Any? = distinct
    subscribe { event ->
        val key = selector(event)
        val changed = synchronized(distinct) { (key != lastKey).also { lastKey = key } }
        if (changed) distinct.post(event)
    }
    return distinct
}
