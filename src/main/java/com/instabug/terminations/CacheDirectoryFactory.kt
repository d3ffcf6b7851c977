package com.instabug.terminations

import com.instabug.terminations.configuration.TerminationsConfiguration

/** Makes the terminations' cache directories by their [configuration]. */
class CacheDirectoryFactory private constructor(private val configuration: TerminationsConfiguration) {
    companion object Factory {
        /**
         * The constructor is private, so every factory is made through create.
         */
        fun create(configuration: TerminationsConfiguration) = CacheDirectoryFactory(configuration)
    }
}
