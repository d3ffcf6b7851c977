/*
 * Detects UI hangs from consecutive frame timestamps. Each call measures the gap since the
 * previous frame in microseconds and returns it only when it exceeds the threshold.
 */
package com.instabug.apm.uitrace.uihangs;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public final class UiHangsCalculatorImpl implements UiHangsCalculator {

    private long lastFrameTimeNanos = -1;

    @Nullable
    @Override
    public Long calculateUiHang(long frameTimeNanos, float freezeThresholdMicros) {
        final Long elapsedTime = TimeUnit.NANOSECONDS.toMicros(frameTimeNanos - lastFrameTimeNanos);
        // The first frame after creation or reset has no earlier frame, so it yields null. For
        // example, frames at 1,000,000,000 and 1,100,000,000 ns give 100,000 µs, which counts as a
        // hang against a 16,000 µs threshold.
        final var uiHangDuration = (lastFrameTimeNanos > 0 && elapsedTime != null) ? elapsedTime : null;
        final var uiHang = (uiHangDuration != null && uiHangDuration > freezeThresholdMicros) ? uiHangDuration : null;
        lastFrameTimeNanos = frameTimeNanos;
        return uiHang;
    }

    @Override
    public void reset() {
        lastFrameTimeNanos = -1;
    }
}
