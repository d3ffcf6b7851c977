package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import com.instabug.library.diagnostics.IBGDiagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: an IO pool, per-key ordered work on it and the main thread.
 */
public final class PoolProvider {
    private static final PoolProvider INSTANCE = new PoolProvider();

    /**
     * The IO pool starts a new thread whenever all its threads are busy and reuses idle ones. It
     * has no upper bound.
     */
    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    private final OrderedExecutorService orderedExecutor = new OrderedExecutorService(ioExecutor);
    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PoolProvider() {
    }

    public static PoolProvider getInstance() {
        return INSTANCE;
    }

    public OrderedExecutorService getOrderedExecutor() {
        return orderedExecutor;
    }

    public static void postIOTask(Runnable task) {
        INSTANCE.ioExecutor.execute(task);
    }

    public static void postOrderedIOTask(String key, Runnable task) {
        INSTANCE.orderedExecutor.execute(key, task);
    }

    public static void postMainThreadTask(Runnable task) {
        INSTANCE.mainHandler.post(task);
    }

    public static void postDelayedTask(Runnable task, long delayMillis) {
        INSTANCE.mainHandler.postDelayed(task, delayMillis);
    }

    private final Map<String, ExecutorService> networkingExecutors = new HashMap<>();

    /** One thread per kind of request, named by {@code name}, that sends them one after another. */
    public static synchronized ExecutorService getNetworkingSingleThreadExecutorService(String name) {
        ExecutorService executor = INSTANCE.networkingExecutors.get(name);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            INSTANCE.networkingExecutors.put(name, executor);
        }
        return executor;
    }

    /** As {@link #postIOTask}; a failure of the task is reported as one of the SDK's non-fatals. */
    public static void postIOTaskWithCheck(Runnable task) {
        // Throwable is caught, errors included, so a failing task is reported instead of reaching
        // the pool thread's uncaught handler.
        postIOTask(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                IBGDiagnostics.reportNonFatal(throwable, "An IO task failed");
            }
        });
    }
}
