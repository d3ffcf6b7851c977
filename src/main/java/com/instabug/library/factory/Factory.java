/*
 * Produces a T with no input; ParameterizedFactory takes one.
 */
package com.instabug.library.factory;

public interface Factory<T> {
    T create();
}
