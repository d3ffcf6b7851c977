package com.instabug.library.logging.disklogs;

import android.content.Context;

import com.instabug.library.Instabug;
import com.instabug.library.internal.dataretention.files.FilesDisposal;
import com.instabug.library.internal.storage.DiskUtils;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.io.File;

/**
 * Appends the SDK's log entries, in order, to the log file in the folder that {@link FilesDisposal}
 * clears, while the disk logging level is above 0. What is logged while an entry is written is not
 * written itself, so a failing write does not feed itself.
 */
public final class DiskLogger {
    /**
     * Set on the IO thread while an entry is written; a log call from that thread then drops its
     * entry.
     */
    private static final ThreadLocal<Boolean> writing = new ThreadLocal<>();

    public static void log(String tag, String message) {
        Context context = Instabug.getApplicationContext();
        // Read on the caller's thread, so only a call made from the writing thread during a write
        // sees the flag.
        if (context == null || InstabugSDKLogger.getDiskLoggingLevel() <= 0 || writing.get() != null) return;
        PoolProvider.postOrderedIOTask(FilesDisposal.LOGS_DIRECTORY, () -> {
            File directory = new File(DiskUtils.getInstabugInternalDirectory(context), FilesDisposal.LOGS_DIRECTORY);
            directory.mkdirs();
            // Set just around the write, so whatever the write itself logs is dropped.
            writing.set(true);
            new DiskLogWriter(new File(directory, "sdk.log"), tag + ": " + message).execute(context);
            writing.remove();
        });
    }
}
