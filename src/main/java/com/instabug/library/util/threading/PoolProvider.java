package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: an IO pool, per-key ordered work on it and the main thread.
 */
public final class PoolProvider {
    private static final PoolProvider INSTANCE = new PoolProvider();

    private final ExecutorService ioExecutor = Executors.newCachedThreadPool();
    private final OrderedExecutorService orderedExecutor = new OrderedExecutorService(ioExecutor);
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
}
