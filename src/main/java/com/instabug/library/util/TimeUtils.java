package com.instabug.library.util;

public final class TimeUtils {
    private TimeUtils() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** True when more than durationMillis have passed since sinceMillis. */
    public static boolean hasDurationPassed(long sinceMillis, long durationMillis) {
        // Strictly greater: at exactly durationMillis this is false. A sinceMillis in the future
        // also gives false.
        return currentTimeMillis() - sinceMillis > durationMillis;
    }
}
