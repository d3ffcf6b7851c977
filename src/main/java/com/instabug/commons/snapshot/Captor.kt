package com.instabug.commons.snapshot

/** Takes something of the app, from [start] until [stop]; [id] tells the captors apart. */
interface Captor {
    /**
     * Captors with the same id count as one captor in the registry.
     */
    val id: Int
    fun start()
    fun stop()
}
