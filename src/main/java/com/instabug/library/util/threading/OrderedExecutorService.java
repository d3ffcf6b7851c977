/*
 * Keeps one queue per busy key in a map guarded by its own lock. The first task for an idle key
 * creates an empty queue and goes to the delegate, and later tasks for that key wait in the queue.
 * The worker running that first task keeps draining the queue and removes the key once it is
 * empty, so the key's next task starts a fresh run. Unkeyed execute and the shutdown methods pass
 * straight to the delegate.
 */
package com.instabug.library.util.threading;

import androidx.annotation.NonNull;

import com.instabug.library.util.InstabugSDKLogger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of one key one after another, in the order they came, on a shared pool; tasks
 * of different keys run side by side.
 */
public class OrderedExecutorService extends AbstractExecutorService {
    private final ExecutorService delegate;
    /**
     * A key is present exactly while a worker owns it. Its queue holds only the waiting tasks,
     * never the running one.
     */
    private final Map<String, Queue<Runnable>> queues = new HashMap<>();

    public OrderedExecutorService(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public void execute(String key, Runnable task) {
        synchronized (queues) {
            Queue<Runnable> queue = queues.get(key);
            // An existing queue means a worker already owns this key and will reach this task
            // after the ones queued before it.
            if (queue != null) {
                queue.add(task);
                return;
            }
            queues.put(key, new ArrayDeque<Runnable>());
        }
        // Called after the lock is released, so handing work to the delegate does not hold up
        // submissions for other keys.
        delegate.execute(() -> runInOrder(key, task));
    }

    public <T> Future<T> submit(String key, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        // FutureTask stores the callable's result or exception itself, so runInOrder's catch never
        // sees it; get() on the returned future reports it.
        execute(key, future);
        return future;
    }

    private void runInOrder(String key, Runnable first) {
        Runnable next = first;
        while (next != null) {
            try {
                next.run();
            } catch (RuntimeException e) {
                InstabugSDKLogger.e("IBG-Core", "Ordered task failed", e);
            }
            synchronized (queues) {
                // Polling and removing under one lock means execute cannot add a task to a queue
                // this worker has just left.
                next = queues.get(key).poll();
                if (next == null) queues.remove(key);
            }
        }
    }

    @Override
    public void execute(@NonNull Runnable command) {
        // Unkeyed tasks bypass the queues and get no ordering.
        delegate.execute(command);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @NonNull
    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
