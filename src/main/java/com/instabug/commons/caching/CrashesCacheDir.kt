package com.instabug.commons.caching

import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.storage.DiskUtils
import java.io.File

/** The crashes cache: a directory, named by the session's id, for each session under the SDK's crashes directory. */
internal object CrashesCacheDir : SessionCacheDirectory {
    override val currentSessionDirectory: File?
        get() {
            val context = Instabug.getApplicationContext() ?: return null
            val session = InstabugCore.getRunningSession() ?: return null
            return File(File(DiskUtils.getInstabugInternalDirectory(context), "crashes"), session.id)
        }
}
