/*
 * Locates the folder that holds early crash records. The factory builds it under a root folder
 * only when both a context and a root path are available. Each crash is stored there as a text
 * file named by its id.
 */
package com.instabug.early_crash.caching

import android.content.Context
import com.instabug.library.internal.filestore.Directory
import com.instabug.library.internal.filestore.DirectoryFactory
import com.instabug.library.util.extenstions.toDirectory
import java.io.File

internal class EarlyCrashDirectory(
    parent: Directory
) : Directory(parent, "early_crashes") {

    /**
     * Only builds the path and does not create or check the file; for example, id "1234" maps to
     * "1234.txt".
     */
    fun getCrashFile(id: String) = File(this, "$id.txt")

    class EarlyCrashDirectoryFactory(
        private val ctxGetter: () -> Context?,
        private val rootDirGetter: (context: Context) -> File?
    ) : DirectoryFactory<EarlyCrashDirectory> {

        // Yields null if either getter returns null, so callers must cope with having no
        // directory.
        override fun invoke(): EarlyCrashDirectory? = ctxGetter()?.let { context ->
            rootDirGetter(context)?.toDirectory()?.let { dir ->
                EarlyCrashDirectory(dir)
            }
        }
    }
}
