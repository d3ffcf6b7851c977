package com.instabug.library.logging.disklogs

import android.content.Context
import android.net.Uri
import com.instabug.eventually
import com.instabug.library.internal.storage.operation.DiskOperationCallback
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiskLogWriterTest {
    @Test
    fun `entries are appended encrypted, one per separator`() {
        val app = startSdk()
        val file = File(app.filesDir, "disk.log")
        DiskLogWriter(file, "first entry").execute(app)
        DiskLogWriter(file, "second entry").execute(app)

        // Split on the separator. The empty piece after the trailing separator is dropped.
        val entries = file.readText().split("\n\r").filter { it.isNotEmpty() }
        assertEquals(2, entries.size)
        // The entries are encrypted, so the plain text never shows up in the file.
        assertFalse(entries.any { it.contains("entry") })
    }

    @Test
    fun `a failed asynchronous write reports only its failure`() {
        val app = startSdk()
        // A directory given as the file makes the write fail.
        assertEquals(listOf("failure"), asyncResults(DiskLogWriter(app.filesDir, "entry"), app))
    }

    @Test
    fun `an asynchronous write skipped for want of a context reports only its failure`() {
        val file = File(startSdk().filesDir, "disk.log")
        // Without a context nothing is written, and no file is created.
        assertEquals(listOf("failure"), asyncResults(DiskLogWriter(file, "entry"), null))
        assertFalse(file.exists())
    }

    private fun asyncResults(writer: DiskLogWriter, context: Context?): List<String> {
        val results = mutableListOf<String>()
        writer.executeAsync(context, object : DiskOperationCallback<Uri> {
            override fun onSuccess(result: Uri) { results += "success" }
            override fun onFailure(throwable: Throwable) { results += "failure" }
        })
        eventually { results.isNotEmpty() }
        // Waiting past the first result catches a second callback, such as a success after the
        // failure.
        Thread.sleep(100)
        return results
    }
}
