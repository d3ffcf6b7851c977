package com.instabug.commons

import android.app.ApplicationExitInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** One exit of the app's process, as the platform recorded it in [internalReason]. */
@RequiresApi(Build.VERSION_CODES.R)
class ReasonProvider(val internalReason: ApplicationExitInfo) {
    /**
     * Milliseconds since the epoch, as ApplicationExitInfo records it.
     */
    val timestamp: Long get() = internalReason.timestamp
}
