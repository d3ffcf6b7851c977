package com.instabug.terminations.configuration

/** The terminations configuration's defaults. */
internal class TerminationsConfigurationDefaults : TerminationsConfiguration
