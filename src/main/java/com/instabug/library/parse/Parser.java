/*
 * Turns an input of one type into a parsed output of another.
 */
package com.instabug.library.parse;

public interface Parser<I, O> {
    O parse(I input);
}
