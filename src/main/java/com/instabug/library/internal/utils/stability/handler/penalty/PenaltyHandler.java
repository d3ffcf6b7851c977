/*
 * Handles a caught exception according to the penalty type it reports.
 */
package com.instabug.library.internal.utils.stability.handler.penalty;

public interface PenaltyHandler {
    void handle(Exception e);

    int getPenaltyType();
}
