package com.instabug.commons

import android.content.Context
import com.instabug.commons.threading.CrashDetailsParser

/** Takes an uncaught crash while it is being handled, before the process ends. */
internal interface CapturedCrashHandler {
    /**
     * The context may be null, so a handler must cope without it.
     */
    fun handle(parser: CrashDetailsParser, context: Context?)
}
