package com.instabug.crash.models

import com.instabug.commons.models.Incident
import com.instabug.library.model.State

/**
 * A crash or non-fatal to report: [errorJson] holds its "error" object; [crashId] is the id the
 * backend gave it once it is sent.
 */
class CrashModel(val type: Incident.Type, val errorJson: String?, val state: State?) {
    var crashId: String? = null
}
