/*
 * Each create call returns a new forwarder, and every one of them sends its events to the single
 * repository given at construction.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventListener
import com.instabug.library.factory.Factory

class ComposeListenerFactory(
    private val repository: ComposeSpansRepository
) : Factory<ComposeEventListener> {
    override fun create(): ComposeEventListener {
        return ComposeEventForwarder(repository)
    }
}
