package com.instabug.library.internal.filestore

import org.json.JSONObject
import java.io.File

/** Creates the selected file when it doesn't exist. */
class CreateNewFile<D : Directory>(private val selector: FileSelector<D>) : (D) -> Unit {
    override fun invoke(directory: D) {
        // createNewFile does nothing for an existing file and throws when the directory is
        // missing.
        selector.invoke(directory)?.createNewFile()
    }
}

/** Writes [json] into the selected file, in place of what it held. */
class WriteJSONToFile<D : Directory>(
    private val selector: FileSelector<D>,
    private val json: JSONObject
) : (D) -> Unit {
    override fun invoke(directory: D) {
        // writeText truncates the file, then writes the JSON text in UTF-8.
        selector.invoke(directory)?.writeText(json.toString())
    }
}

/** Deletes the selected file. */
class DeleteFile<D : Directory>(private val selector: FileSelector<D>) : (D) -> Unit {
    override fun invoke(directory: D) {
        selector.invoke(directory)?.delete()
    }
}

/** Keeps the [limit] files of the directory that were written last and deletes the others. */
class DeleteOldestFilesOnLimit(private val limit: Int) : (Directory) -> Unit {
    override fun invoke(directory: Directory) {
        // Sorted oldest first, so dropLast keeps the newest; limit 3 with 5 files deletes 2, limit
        // 0 deletes all, and a negative limit throws.
        directory.listFiles()
            ?.sortedWith(compareBy(File::lastModified, File::getName))
            ?.dropLast(limit)
            ?.forEach(File::delete)
    }
}

/** Runs file operations on one directory, in the order they were given. */
class OperationScopeBuilder<D : Directory>(operation: (D) -> Unit) {
    private val operations = mutableListOf(operation)

    fun continueWith(operation: (D) -> Unit) = apply { operations += operation }

    /**
     * An operation that throws stops the ones after it.
     */
    fun buildAndExecute(directory: D) = operations.forEach { it(directory) }
}
