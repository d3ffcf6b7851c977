package com.instabug.crash.configurations

/** The crash feature's own settings; the tree reads none of them yet. */
interface CrashSettingsConfiguration

/**
 * Holds no settings.
 */
class CrashSettingsConfigurationImpl : CrashSettingsConfiguration
