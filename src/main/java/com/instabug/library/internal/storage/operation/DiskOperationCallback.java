/*
 * Receives the outcome of an asynchronous disk operation: its result or the error.
 */
package com.instabug.library.internal.storage.operation;

public interface DiskOperationCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
