package com.instabug.library.util

/** Runs a task once the calls for it have paused for [delayMillis]. */
class TaskDebouncer(val delayMillis: Long)
