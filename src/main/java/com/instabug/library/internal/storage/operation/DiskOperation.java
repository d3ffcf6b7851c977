package com.instabug.library.internal.storage.operation;

/** A disk operation on an input, run on the caller's thread or in the background. */
public interface DiskOperation<T, V> {
    T execute(V input);

    /**
     * The result or the error arrives through the callback instead of a return value.
     */
    void executeAsync(V input, DiskOperationCallback<T> callback);
}
