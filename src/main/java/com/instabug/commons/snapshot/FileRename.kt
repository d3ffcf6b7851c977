package com.instabug.commons.snapshot

import java.io.File

/** Renames the file within its directory. */
fun File.rename(newName: String): Boolean = renameTo(File(parentFile, newName))
