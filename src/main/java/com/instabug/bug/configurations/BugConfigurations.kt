package com.instabug.bug.configurations

/** The bug reporting's configurations. */
interface BugConfigurations

/**
 * Adds no configuration of its own and only provides the type.
 */
object DefaultBugConfigurations : BugConfigurations
