package com.instabug.library.networkv2;

/** The backend refused a request for the next {@link #getPeriod()} seconds. */
public class RateLimitedException extends Exception {
    private final int period;

    public RateLimitedException(int period) {
        // For example, a period of 60 gives "Rate limited for 60 seconds".
        super("Rate limited for " + period + " seconds");
        this.period = period;
    }

    public int getPeriod() {
        return period;
    }
}
