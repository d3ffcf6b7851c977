package com.instabug.crash.network

import com.instabug.crash.models.CrashModel
import java.util.concurrent.Future

/** Sends the crash feature's reports. */
internal interface NetworkManager {
    /** Sends [crash] and then tells the app's callback of it; done when the future is. */
    fun send(crash: CrashModel): Future<*>
}
