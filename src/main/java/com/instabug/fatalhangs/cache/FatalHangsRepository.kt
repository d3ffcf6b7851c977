/*
 * Persists fatal hangs as plain files, each named by the hang id and holding the report, so
 * getHangs rebuilds each hang from its file alone.
 */
package com.instabug.fatalhangs.cache

import android.content.Context
import com.instabug.commons.logging.runOrReportError
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.internal.storage.DiskUtils
import java.io.File

/** The fatal hangs waiting to be sent: a file each, named by its id, in the SDK's fatal_hangs directory. */
internal class FatalHangsRepository {
    fun saveHang(hang: FatalHang, context: Context?) {
        // With no context the hang is not saved.
        context ?: return
        // mkdirs creates the directory on first save; saving a second hang with the same id
        // overwrites the file.
        runCatching { File(directory(context).apply { mkdirs() }, hang.id).writeText(hang.report) }
            .runOrReportError("Couldn't save the fatal hang")
    }

    fun saveHangs(hangs: List<FatalHang>) = hangs.forEach { saveHang(it, Instabug.getApplicationContext()) }

    fun getHangs(): List<FatalHang> {
        val context = Instabug.getApplicationContext() ?: return emptyList()
        // A missing directory makes listFiles return null, which orEmpty turns into no hangs.
        return directory(context).listFiles().orEmpty().map { FatalHang(it.name, it.readText()) }
    }

    fun deleteHang(hang: FatalHang) {
        Instabug.getApplicationContext()?.let { File(directory(it), hang.id).delete() }
    }

    private fun directory(context: Context) = File(DiskUtils.getInstabugInternalDirectory(context), "fatal_hangs")
}
