package com.instabug.commons.caching

import java.io.File

/** The directory of one feature's cached files. */
interface FileCacheDirectory {
    fun getFileDirectory(): File?
}
