/*
 * Handles stability penalties by logging the exception as an error through the injected APM
 * logger.
 */
package com.instabug.apm.util.logging;

import com.instabug.apm.logger.internal.InternalLogger;
import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler;

public class LoggingPenaltyHandler implements PenaltyHandler {

    private final InternalLogger logger;

    public LoggingPenaltyHandler(InternalLogger logger) {
        this.logger = logger;
    }

    @Override
    public void handle(Exception e) {
        // A null exception message is replaced with a generic text, so the logger always receives
        // a message.
        String msg = e.getMessage() != null ? e.getMessage() : "An Exception has occurred";
        logger.logError(msg, e);
    }

    @Override
    public int getPenaltyType() {
        return 1;
    }
}
