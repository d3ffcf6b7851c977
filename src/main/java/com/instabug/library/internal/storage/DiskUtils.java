package com.instabug.library.internal.storage;

import android.content.Context;

import java.io.File;

public final class DiskUtils {
    private DiskUtils() {
    }

    /** The SDK's own directory in the app's files, created when missing. */
    public static File getInstabugInternalDirectory(Context context) {
        // Under getFilesDir, so the directory is private to the app and goes with its data.
        File directory = new File(context.getFilesDir(), "instabug");
        directory.mkdirs();
        return directory;
    }
}
