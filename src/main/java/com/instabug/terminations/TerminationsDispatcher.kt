package com.instabug.terminations

/** Records the app's terminations, through the crash feature or through a handler of its own. */
interface TerminationsDispatcher
