package com.instabug.apm.uitrace.activitycallbacks

/** The activity callbacks of a device too old for UI traces (below API 16): every stage is left alone. */
internal class LegacyActivityCallbacks : ActivityCallbacks
