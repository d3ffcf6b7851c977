package com.instabug.library.networkv2.utils

import android.net.Uri
import com.instabug.library.settings.SettingsManager

/** The hosts of the SDK's own backend, as its API base URL setting names it; APM's is the same one. */
class IBGDomainProvider {
    /**
     * Only the host of the base URL. Empty when there are no settings or base URL, or when the URL
     * has no host.
     */
    fun getInstabugDomain(): String =
        SettingsManager.getInstance()?.apiBaseUrl?.let { Uri.parse(it).host }.orEmpty()

    fun getAPMDomain(): String = getInstabugDomain()
}
