package com.instabug.library.factory;

/** Creates an R from a P. */
public interface ParameterizedFactory<R, P> {
    /**
     * Implementations decide whether a null param is accepted.
     */
    R create(P param);
}
