package com.instabug.commons.metadata

import com.instabug.anr.model.AnrModel
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.models.CrashModel

/** Builds what the app's crash-sent callback learns of an incident. */
internal interface CrashMetadataFactory {
    /**
     * ANRs and crashes each have their own mapping into the one metadata type.
     */
    fun createAnrMetadata(anr: AnrModel): CrashMetadata
    fun createCrashMetadata(crash: CrashModel): CrashMetadata
}
