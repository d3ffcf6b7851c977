/*
 * Deletes bug-report leftovers from the app's internal storage. Given a non-null Context, clearAll
 * removes the auto screen recording directory, the "videos" internal directory, and the top-level
 * files in the Instabug internal directory whose names start with "bug_" or
 * "view_hierarchy_attachment". Delete results are ignored, so a failed delete leaves the file in
 * place without any error.
 */
package com.instabug.bug.utils

import android.content.Context
import com.instabug.library.internal.storage.AttachmentManager
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.util.FileUtils
import java.io.File

internal object InternalFilesCleaner {

    private fun deleteAutoScreenRecordingVideos(context: Context) {
        FileUtils.deleteDirectory(
            AttachmentManager.getAutoScreenRecordingVideosDirectory(context),
        )
    }

    @Suppress("ktlint:standard:filename")
    private fun deleteBugFiles(context: Context) {
        // listFiles returns null when the directory cannot be listed, and the safe calls then skip
        // deletion; only direct children are matched, not files in subdirectories.
        DiskUtils.getInstabugInternalDirectory(context)
            .listFiles(::isBugAttachment)
            ?.asSequence()
            ?.forEach {
                it.delete()
            }
    }

    /**
     * Matches on the name prefix only, so "bug_12.png" matches and "mybug_12.png" does not; a null
     * name gives false.
     */
    private fun isBugAttachment(
        file: File,
        name: String?,
    ): Boolean = name?.startsWith("bug_") == true

    @JvmStatic
    fun clearAll(context: Context?) {
        // A null context makes the whole call do nothing.
        context?.let {
            deleteAutoScreenRecordingVideos(it)
            deleteVideosDirectory(it)
            deleteBugFiles(it)
            deleteViewHierarchyFiles(it)
        }
    }

    private fun deleteVideosDirectory(context: Context) {
        FileUtils.deleteDirectory(
            AttachmentManager.getNewInternalDirectory(
                context,
                "videos",
            ),
        )
    }

    private fun deleteViewHierarchyFiles(context: Context) {
        DiskUtils.getInstabugInternalDirectory(context)
            .listFiles(
                ::isViewHierarchyAttachment,
            )?.asSequence()
            ?.forEach {
                it.delete()
            }
    }

    /**
     * "view_hierarchy_attachment_1.zip" matches; the file argument is not used.
     */
    private fun isViewHierarchyAttachment(
        file: File,
        name: String?,
    ): Boolean = name?.startsWith("view_hierarchy_attachment") == true
}
