package com.instabug.apm.di

/** Supplies a dependency when it is needed. */
fun interface Provider<T> {
    /**
     * Returns the dependency on each call; whether one is reused lies with the implementation.
     */
    operator fun invoke(): T
}
