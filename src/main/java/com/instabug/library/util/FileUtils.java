package com.instabug.library.util;

import java.io.File;

import kotlin.io.FilesKt;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the directory with all that it holds; true when it is gone. */
    public static boolean deleteDirectory(File directory) {
        // Goes on past entries it cannot delete and then returns false. A directory that doesn't
        // exist counts as deleted.
        return FilesKt.deleteRecursively(directory);
    }
}
