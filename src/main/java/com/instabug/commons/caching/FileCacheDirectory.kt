package com.instabug.commons.caching

import java.io.File

/** The directory of one feature's files. */
interface FileCacheDirectory {
    fun getFileDirectory(): File?

    /** Deletes the directory with all its files. */
    fun deleteFileDir() {
        // Nothing happens when there is no directory.
        getFileDirectory()?.deleteRecursively()
    }
}
