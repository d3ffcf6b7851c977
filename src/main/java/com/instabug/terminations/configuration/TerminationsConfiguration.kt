package com.instabug.terminations.configuration

/** The terminations feature's configuration. */
interface TerminationsConfiguration
