package com.instabug.terminations.sync

import com.instabug.library.InstabugNetworkJob

/** Sends the cached terminations to the backend. */
internal class TerminationsSyncJob : InstabugNetworkJob()
