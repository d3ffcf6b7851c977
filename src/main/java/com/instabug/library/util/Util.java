package com.instabug.library.util;

import java.util.Random;

public final class Util {
    private static final Random RANDOM = new Random();

    private Util() {
    }

    /** A random value from 0 up to max. */
    public static double generatePercentage(int max) {
        // Can be 0 but never max, since nextDouble stays below 1. For example, max 100 gives
        // values in [0, 100).
        return RANDOM.nextDouble() * max;
    }
}
