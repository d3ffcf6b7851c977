package com.instabug.early_crash.model

import com.instabug.library.model.State

/** A crash captured before the SDK was fully up, at [timestamp]; the details are JSON text. */
internal class EarlyCrashModel(
    val timestamp: Long,
    val crashDetails: String,
    val threadsDetails: String,
    val state: State
)
