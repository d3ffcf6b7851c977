/*
 * Converts between two types in both directions, forwards and back again.
 */
package com.instabug.library.map;

public interface TwoWayMapper<A, B> {
    B mapForwards(A from);

    A mapBackwards(B from);
}
