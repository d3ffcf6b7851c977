package com.instabug.commons.models

/** Something that went wrong in the app and is reported. */
interface Incident {
    /**
     * The names are stored and sent as strings, so renaming a constant changes stored and sent
     * values.
     */
    enum class Type { FatalCrash, NonFatalCrash, ANR, BG_ANR }
}
