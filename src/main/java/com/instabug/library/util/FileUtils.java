package com.instabug.library.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes the directory with all that it holds; true when it is gone. */
    public static boolean deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectory(child);
                else child.delete();
            }
        }
        return directory.delete() || !directory.exists();
    }
}
