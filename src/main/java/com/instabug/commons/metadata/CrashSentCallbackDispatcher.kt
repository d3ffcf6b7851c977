package com.instabug.commons.metadata

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.OnCrashSentCallback
import com.instabug.crash.configurations.CrashConfigurations
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.models.CrashMetadata
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider

/**
 * A callback interface dispatcher and called when crash is sent
 */
internal object CrashSentCallbackDispatcher : OnCrashSentCallback {

    private val crashConfigurations: CrashConfigurations
        get() = CrashLocator.getCrashConfigurations()

    private val userCallback: OnCrashSentCallback?
        get() = CommonsLocator.userCrashMetadataCallback


    /**
     * Returns at once; the user callback always runs later on an IO pool thread, never on the
     * caller's thread.
     */
    override fun onCrashSent(crashMetaData: CrashMetadata) {
        PoolProvider.postIOTask {
            notifyUserCallback(crashMetaData)
        }
    }

    private fun notifyUserCallback(crashMetaData: CrashMetadata) {
        // Crash reporting and the backend's metadata callback switch are checked at delivery time,
        // so disabling either after queuing suppresses the callback. Any exception from the user
        // callback is logged and never reaches the SDK.
        runCatching {
            if (crashConfigurations.isCrashReportingEnabled() && crashConfigurations.isCrashMetaDataCallbackEnabled) {
                userCallback?.onCrashSent(crashMetaData)
            }
        }.getOrElse {
            InstabugSDKLogger.e("IBG-CR", "Something went wrong while calling OnCrashSentCallback", it)
        }
    }

}
