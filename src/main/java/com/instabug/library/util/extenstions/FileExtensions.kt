package com.instabug.library.util.extenstions

import com.instabug.library.internal.filestore.Directory
import java.io.File

/** This file, or null when it doesn't exist. */
fun <T : File> T.takeIfExists(): T? = takeIf { it.exists() }

/** Makes the directory and its parents; false, not a throw, when the system refuses. */
fun File.mkdirsDefensive(): Boolean = runCatching { mkdirs() }.getOrDefault(false)

/** Deletes the file or the directory with all it holds; false, not a throw, when the system refuses. */
fun File.deleteRecursivelyDefensive(): Boolean = runCatching { deleteRecursively() }.getOrDefault(false)

/** The same path as a [Directory]. */
fun File.toDirectory(): Directory = Directory(parentFile, name)
