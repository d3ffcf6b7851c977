package com.instabug.library.internal.storage;

import android.content.Context;

import java.io.File;

/** Where the SDK keeps the files it attaches to reports. */
public final class AttachmentManager {
    private AttachmentManager() {
    }

    /** A directory of this name in the SDK's own directory, created when missing. */
    public static File getNewInternalDirectory(Context context, String name) {
        File directory = new File(DiskUtils.getInstabugInternalDirectory(context), name);
        // mkdirs also makes the SDK directory's parents. Its result is not checked: false also
        // means the directory was already there.
        directory.mkdirs();
        return directory;
    }

    /** The screen recordings that the SDK makes on its own. */
    public static File getAutoScreenRecordingVideosDirectory(Context context) {
        // The recordings live under the SDK directory, in auto_recording.
        return getNewInternalDirectory(context, "auto_recording");
    }
}
