package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.takeIfExists
import org.json.JSONObject
import java.io.File

/** A directory of the SDK's files, named [name] under [parent]. */
open class Directory(parent: File?, name: String) : File(parent, name)

/** Gives the directory, or null while it can't be had (no app yet). */
interface DirectoryFactory<out T : Directory> {
    /**
     * Null while the directory can't be had, and callers must skip the work then.
     */
    fun invoke(): T?
}

/** Picks one file of a directory, or none. */
fun interface FileSelector<in D : Directory> {
    fun invoke(directory: D): File?
}

/** The file of the directory that was written last. */
class MostRecentFileSelector : FileSelector<Directory> {
    /**
     * Ties on lastModified go to the greater name; null for an empty or unreadable directory.
     */
    override fun invoke(directory: Directory): File? =
        directory.listFiles()?.maxWithOrNull(compareBy(File::lastModified, File::getName))
}

/** Reads the selected file's text, or null when there is no such file, through [aggregator]. */
class ReadJSONFromFile<D : Directory, R>(
    private val selector: FileSelector<D>,
    private val aggregator: (String?) -> R
) : (D) -> R {
    /**
     * The aggregator is called even when no file is selected, with null.
     */
    override fun invoke(directory: D): R =
        aggregator(selector.invoke(directory)?.takeIfExists()?.readText())
}

/** The JSON object that a text holds; null for no text or text that isn't one. */
class JSONObjectAggregator : (String?) -> JSONObject? {
    override fun invoke(text: String?) = text?.let { runCatching { JSONObject(it) }.getOrNull() }
}
