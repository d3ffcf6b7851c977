/*
 * Lets a network log listener inspect and rewrite each captured log. The log is mapped to a
 * snapshot and handed to the listener. A null reply from the listener drops the log. Otherwise the
 * reply is written into the original log, and that log is dropped too if its URL came back null.
 */
package com.instabug.apm.networkinterception.sanitization

import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.map.applySnapshot
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.logging.listeners.networklogs.NetworkLogListener
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class NetworkLogSanitizer(
    private val networkLogListener: NetworkLogListener,
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>,
    private val logger: InternalLogger
) : Sanitizer<APMNetworkLog> {

    companion object {
        private const val ERROR_URL_IS_REMOVED =
            "Removing URL property from the network request is not allowed. Please contact support for more information."
    }

    override fun sanitize(item: APMNetworkLog): APMNetworkLog? {
        return mapper.map(item).let {
            // The item is changed in place before the URL check, so a rejected log has already
            // taken the snapshot's values.
            networkLogListener.onNetworkLogCaptured(it)?.let { snapshot ->
                item.applySnapshot(snapshot)
                    .takeIf { log -> log.url != null }
                    .also { safeLog ->
                        if (safeLog == null) logger.e(ERROR_URL_IS_REMOVED)
                    }
            }
        }
    }
}
