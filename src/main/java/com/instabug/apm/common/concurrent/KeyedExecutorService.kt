/*
 * Adapts a keyed ordered executor to the plain ExecutorService interface by fixing one key for
 * this wrapper. Every other submission path, invokeAll and invokeAny, and all lifecycle queries
 * and calls go straight to the delegate with no key attached. Code that needs its work tied to the
 * key must therefore use execute or submit with a Callable.
 */
package com.instabug.apm.common.concurrent

import com.instabug.library.util.threading.OrderedExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

// Runnables passed to execute and callables passed to submit run on the delegate under the given key
internal class KeyedExecutorService(
    private val key: String,
    private val delegate: OrderedExecutorService
) : ExecutorService {

    override fun execute(command: Runnable) {
        delegate.execute(key, command)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?): MutableList<Future<T>> {
        return delegate.invokeAll(tasks)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?): T {
        return delegate.invokeAny(tasks)
    }

    /**
     * A Runnable passed here reaches the delegate without the key, unlike execute.
     */
    override fun submit(task: Runnable?): Future<*> {
        return delegate.submit(task)
    }

    override fun <T : Any?> invokeAll(
        tasks: MutableCollection<out Callable<T>>?,
        timeout: Long,
        unit: TimeUnit?
    ): MutableList<Future<T>> {
        return delegate.invokeAll(tasks, timeout, unit)
    }

    override fun <T : Any?> invokeAny(
        tasks: MutableCollection<out Callable<T>>?,
        timeout: Long,
        unit: TimeUnit?
    ): T {
        return delegate.invokeAny(tasks, timeout, unit)
    }

    /**
     * The Runnable-with-result overload is also forwarded without the key.
     */
    override fun <T : Any?> submit(task: Runnable?, result: T): Future<T> {
        return delegate.submit(task, result)
    }

    override fun <T : Any?> submit(task: Callable<T>): Future<T> {
        return delegate.submit(key, task)
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean {
        return delegate.awaitTermination(timeout, unit)
    }

    override fun isShutdown(): Boolean {
        return delegate.isShutdown
    }

    override fun isTerminated(): Boolean {
        return delegate.isTerminated
    }

    /**
     * Shuts down the delegate itself, not only the work queued under this key; shutdownNow and
     * awaitTermination likewise act on the whole delegate.
     */
    override fun shutdown() {
        delegate.shutdown()
    }

    override fun shutdownNow(): MutableList<Runnable> {
        return delegate.shutdownNow()
    }
}
