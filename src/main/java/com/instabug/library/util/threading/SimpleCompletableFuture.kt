package com.instabug.library.util.threading

import java.util.concurrent.CompletableFuture

/** A future that its producer completes with [complete]; only the first value counts. */
class SimpleCompletableFuture<T> : CompletableFuture<T>()
