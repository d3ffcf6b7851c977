/*
 * Converts a stored duration and unit to milliseconds.
 */
package com.instabug.library.internal.dataretention;

import java.util.concurrent.TimeUnit;

/** How long a table's rows are kept. */
public class RetentionTtl {
    private final long duration;
    private final TimeUnit unit;

    public RetentionTtl(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public long toMillis() {
        // For example, 3 days gives 259200000; durations too large for a long clamp to
        // Long.MAX_VALUE instead of wrapping.
        return unit.toMillis(duration);
    }
}
