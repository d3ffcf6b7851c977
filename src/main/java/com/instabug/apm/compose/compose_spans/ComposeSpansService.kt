package com.instabug.apm.compose.compose_spans

/** Turns the capture of compose spans on and off. */
interface ComposeSpansService {
    /** Starts listening to compose events, if compose spans are enabled. */
    fun register()

    /** Listens or stops listening, after the compose settings change. */
    fun applyState()

    /** The app's switch for compose spans. */
    fun setComposableSpansEnabled(enabled: Boolean)
}
