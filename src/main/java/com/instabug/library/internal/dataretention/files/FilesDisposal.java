/*
 * Deletes each entry in the logs folder under the SDK's internal directory, and does nothing
 * before the SDK has a context.
 */
package com.instabug.library.internal.dataretention.files;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.internal.storage.DiskUtils;

import java.io.File;

/** Deletes the disk-log files. */
public class FilesDisposal {
    public static final String LOGS_DIRECTORY = "logs";

    private FilesDisposal() {
    }

    public static FilesDisposal create() {
        return new FilesDisposal();
    }

    public void dispose() {
        Context context = Instabug.getApplicationContext();
        if (context == null) return;
        File[] logs = new File(DiskUtils.getInstabugInternalDirectory(context), LOGS_DIRECTORY).listFiles();
        // listFiles returns null when the folder is missing or can't be read.
        if (logs == null) return;
        for (File log : logs) {
            // The result of delete is ignored, so an entry that can't be removed stays.
            log.delete();
        }
    }
}
