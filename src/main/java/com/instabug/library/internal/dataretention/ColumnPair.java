/*
 * Holds two column values of one row, set once in the constructor.
 */
package com.instabug.library.internal.dataretention;

/** One row's key value and timestamp. */
public class ColumnPair {
    /**
     * RetentionExclusion compares its string with this value.
     */
    private final ColumnValue first;
    private final ColumnValue second;

    public ColumnPair(ColumnValue first, ColumnValue second) {
        this.first = first;
        this.second = second;
    }

    public ColumnValue getFirst() {
        return first;
    }

    public ColumnValue getSecond() {
        return second;
    }
}
