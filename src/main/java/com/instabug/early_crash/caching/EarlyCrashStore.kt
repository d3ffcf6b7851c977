/*
 * Persists early crash reports as JSON files, one file per crash, in a directory that is resolved
 * lazily. Each operation runs through the executor the caller passes in. Each one first asks the
 * factory for the directory and keeps the result once it is non-null, so a failed lookup is
 * retried on the next call. Reads, deletes and listing do nothing when the folder doesn't exist,
 * while saving creates it. A crash id is its file name without the extension.
 */
package com.instabug.early_crash.caching

import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.internal.filestore.CreateNewFile
import com.instabug.library.internal.filestore.DeleteFile
import com.instabug.library.internal.filestore.DeleteOldestFilesOnLimit
import com.instabug.library.internal.filestore.FileSelector
import com.instabug.library.internal.filestore.JSONObjectAggregator
import com.instabug.library.internal.filestore.MostRecentFileSelector
import com.instabug.library.internal.filestore.OperationScopeBuilder
import com.instabug.library.internal.filestore.ReadJSONFromFile
import com.instabug.library.internal.filestore.WriteJSONToFile
import com.instabug.library.util.extenstions.deleteRecursivelyDefensive
import com.instabug.library.util.extenstions.mkdirsDefensive
import com.instabug.library.util.extenstions.takeIfExists
import org.json.JSONObject

internal class EarlyCrashStore(
    private val directoryFactory: EarlyCrashDirectory.EarlyCrashDirectoryFactory
) : EarlyCrashCache {

    /**
     * Stays null until the factory succeeds. It is shared by every operation and by the file
     * selectors built in createFileSelector.
     */
    private var directory: EarlyCrashDirectory? = null

    /**
     * Pairs the selected file's id with its parsed JSON. The result is null when the folder is
     * missing, no file is selected, or the read yields null.
     */
    override fun getMostRecentCrash(execMode: CacheExecutor) = execMode.execute {
        directory = directory ?: directoryFactory.invoke()

        directory?.takeIfExists()?.let { dir ->
            MostRecentFileSelector().invoke(dir)?.let { file ->
                ReadJSONFromFile<EarlyCrashDirectory, JSONObject?>(selector = { file }, aggregator = JSONObjectAggregator())
                    .invoke(dir)?.let { Pair(file.nameWithoutExtension, it) }
            }
        }
    }

    override fun deleteCrash(id: String, execMode: CacheExecutor) = execMode.executeUnit {
        directory = directory ?: directoryFactory.invoke()

        directory?.takeIfExists()?.let { dir ->
            DeleteFile(selector = createFileSelector(id)).invoke(dir)
        }
    }

    override fun clearCrashes(execMode: CacheExecutor) = execMode.executeUnit {
        directory = directory ?: directoryFactory.invoke()

        directory?.takeIfExists()?.let { dir ->
            dir.deleteRecursivelyDefensive()
        }
    }

    /**
     * The id comes from the timestamp, so 1234 is saved as "1234.txt". The file is created first,
     * and then the JSON is written into it as one chained operation.
     */
    override fun saveCrash(crashTimestamp: Long, crashJson: JSONObject, execMode: CacheExecutor) =
        execMode.executeUnit {
            directory = directory ?: directoryFactory.invoke()

            directory?.also { dir ->
                if (!dir.exists()) dir.mkdirsDefensive()
                createFileSelector(crashTimestamp.toString()).let { selector ->
                    OperationScopeBuilder(CreateNewFile(selector))
                        .continueWith(
                            WriteJSONToFile(
                                selector = selector,
                                json = crashJson
                            )
                        ).buildAndExecute(dir)

                }
            }
        }

    override fun getCrashIds(execMode: CacheExecutor) = execMode.execute {
        directory = directory ?: directoryFactory.invoke()

        // Yields an empty list when the directory is unavailable or missing, or when listFiles
        // returns null.
        directory?.takeIfExists()
            ?.listFiles()
            ?.map { it.nameWithoutExtension }
            .orEmpty()
    }

    override fun readCrash(id: String, execMode: CacheExecutor) = execMode.execute {
        directory = directory ?: directoryFactory.invoke()

        directory?.takeIfExists()?.let { dir ->
            ReadJSONFromFile<EarlyCrashDirectory, JSONObject?>(
                selector = createFileSelector(id),
                aggregator = JSONObjectAggregator()
            ).invoke(dir)
        }
    }

    override fun deleteOldestCrashes(maxCrashes: Int, execMode: CacheExecutor) = execMode.executeUnit {
        directory = directory ?: directoryFactory.invoke()

        // Deletes files once their count exceeds maxCrashes, starting with the oldest; nothing
        // happens if the folder is missing.
        directory?.takeIfExists()?.let { dir ->
            DeleteOldestFilesOnLimit(limit = maxCrashes).invoke(dir)
        }
    }


    // Resolves the crash file against the store's own directory, not the passed one.
    private fun createFileSelector(id: String) =
        FileSelector<EarlyCrashDirectory> {
            // Resolving the directory again here lets the selector work no matter which operation
            // first triggered the lookup. It yields null when the folder is absent.
            directory = directory ?: directoryFactory.invoke()
            directory?.takeIfExists()?.getCrashFile(id)
        }

}
