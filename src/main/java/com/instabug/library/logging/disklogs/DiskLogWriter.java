/*
 * Appends one encrypted log entry to a file as a disk operation, either on the caller's thread or
 * on a worker thread through the actions orchestrator. Both paths call writeEncryptedLog, which
 * checks the context and memory, encrypts the whole string with the static key, and appends it
 * followed by a "\n\r" separator. The untyped execute and executeAsync overloads cast the context
 * and delegate to the Context versions. The synchronous path only logs failures and still returns
 * the file's Uri, while the asynchronous path reports either failure or success to an optional
 * callback.
 */
package com.instabug.library.logging.disklogs;

import android.content.Context;
import android.net.Uri;

import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.encryption.EncryptionManager;
import com.instabug.library.internal.orchestrator.Action;
import com.instabug.library.internal.orchestrator.ActionsOrchestrator;
import com.instabug.library.internal.storage.operation.DiskOperation;
import com.instabug.library.internal.storage.operation.DiskOperationCallback;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.memory.MemoryUtils;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskLogWriter implements DiskOperation {

    private final File logFile;
    /**
     * Set once at construction and written by every execute call, so running the same writer twice
     * appends the same entry twice.
     */
    private String logs;

    /**
     * Creates a DiskOperation Object which creates the logFile provided if not exists and then write
     * the contents to it.
     */

    DiskLogWriter(File logFile, String contents) {
        this.logFile = logFile;
        this.logs = contents;
    }

    @Override
    public Object execute(Object context) {
        // A non-Context argument fails this cast with ClassCastException, while null passes it and
        // is rejected later by writeEncryptedLog.
        return execute((Context) context);
    }

    @Override
    public void executeAsync(Object context, DiskOperationCallback operationCallback) {
        executeAsync((Context) context, operationCallback);
    }

    /**
     * An IOException is only logged here, so the returned Uri points at the log file whether or
     * not the entry was written.
     */
    public Uri execute(Context context) {
        try {
            writeEncryptedLog(logs, context);
        } catch (IOException e) {
            LogInstrumentation.e("IBG-Core", "Error while writing logsto disk: ", e);
        }
        return Uri.fromFile(logFile);
    }

    /**
     * The write is queued as a worker-thread action, so the callback, which may be null, is
     * invoked from that worker thread once the write ends.
     */
    public void executeAsync(final Context context, final DiskOperationCallback operationCallback) {
        ActionsOrchestrator
                .obtainOrchestrator()
                .addWorkerThreadAction(new Action() {
                    @Override
                    public void run() {
                        try {
                            writeEncryptedLog(logs, context);
                        } catch (IOException e) {
                            LogInstrumentation.e("IBG-Core", "Error while writing logs to disk: ", e);
                            if (operationCallback != null) {
                                operationCallback.onFailure(e);
                            }
                            // Returning here keeps onSuccess from also firing after a failed
                            // write.
                            return;
                        }

                        if (operationCallback != null) {
                            operationCallback.onSuccess(Uri.fromFile(logFile));
                        }
                    }
                })
                .orchestrate();
    }


    /**
     * Preconditions are a non-null context and memory that is not low, and either failure surfaces
     * as an IOException before the file is opened.
     */
    private void writeEncryptedLog(String log, Context context) throws IOException {
        // We need to validate the context parameter.
        if (context == null) {
            throw new IOException("Couldn't write logs to disk due to null context");
        }

        if (MemoryUtils.isLowMemory(context)) {
            throw new IOException("Couldn't write logs to disk due to low memory");
        }

        // Append mode keeps earlier entries, and because the stream opens outside the try, an open
        // failure propagates without the logging below.
        FileOutputStream outputStream = new FileOutputStream(logFile, true);

        try {
            // Each entry is encrypted on its own before writing; a null result means encryption
            // failed, and then nothing is written for this entry and the write fails.
            log = EncryptionManager.encryptWithStaticKey(log);
            if (log != null) {
                outputStream.write(log.getBytes("UTF-8"));
                outputStream.write("\n\r".getBytes("UTF-8"));
            } else {
                IBGDiagnostics.reportNonFatal(new Exception("Error writing logs exception"), "Couldn't write logs to file due to error in encryption");
                throw new IOException("Couldn't write logs to file due to error in encryption");
            }
        } catch (Throwable e) {
            InstabugSDKLogger.e("IBG-Core", "Error while attamp to write log disk operator" + e.getMessage());
            LogInstrumentation.e("IBG-Core", "Couldn't write logs to disk due to " + e.getMessage());
            throw new IOException(e);
        } finally {
            // Closing in finally releases the file on both the success path and the failure path.
            outputStream.close();
        }
    }
}
