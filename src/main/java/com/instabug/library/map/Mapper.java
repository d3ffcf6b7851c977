/*
 * Converts a value of one type into another, in one direction.
 */
package com.instabug.library.map;

public interface Mapper<F, T> {
    T map(F from);
}
