package com.instabug.library.util

/** Keeps the limits that the backend sends within what the SDK can apply: never below zero. */
open class LimitConstraintApplier {
    /**
     * For example, -5 becomes 0 and 20 stays 20. The method is open, so subclasses can add other
     * bounds.
     */
    open fun applyConstraints(limit: Int): Int = limit.coerceAtLeast(0)
}
