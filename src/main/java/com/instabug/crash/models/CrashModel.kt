package com.instabug.crash.models

import com.instabug.anr.model.AnrModel
import com.instabug.commons.models.Incident
import com.instabug.library.model.State

/**
 * A crash or non-fatal to report: [errorJson] holds its "error" object; [crashId] is the id the
 * backend gave it once it is sent; [anr] is the ANR it reports, if it reports one.
 */
class CrashModel(val type: Incident.Type, val errorJson: String?, val state: State?, val anr: AnrModel? = null) {
    /**
     * Null until sent. A held-back crash gets a rate-limited id instead.
     */
    var crashId: String? = null
}
