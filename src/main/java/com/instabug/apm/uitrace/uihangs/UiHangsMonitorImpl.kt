package com.instabug.apm.uitrace.uihangs

import com.instabug.apm.cache.model.UiHangsCacheModel
import com.instabug.apm.configuration.ApmConfiguration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The hangs of one trace: while monitoring (and UI hangs are enabled), each frame of [uiHangsDetector]
 * goes through [uiHangsCalculator], and every gap past the threshold (the configured ratio of a
 * second) is kept.
 */
internal class UiHangsMonitorImpl(
    private val configStateProvider: ApmConfiguration,
    private val uiHangsDetector: UiHangsDetector,
    private val uiHangsCalculator: UiHangsCalculator,
) : UiHangsMonitor, UiHangsDetector.FrameListener {
    /**
     * Frames add hangs on the executor while snapshots and clears come from other threads.
     */
    private val hangs = CopyOnWriteArrayList<Long>()

    override fun startMonitoring() {
        // Checked only at start: if disabled then, this trace sees no frames even if enabled
        // later.
        if (configStateProvider.isUiHangsEnabled) uiHangsDetector.register(this)
    }

    override fun stopMonitoring() {
        uiHangsDetector.unregister(this)
        uiHangsCalculator.reset()
    }

    override fun clearHangs() = hangs.clear()

    override fun getSnapshot() = UiHangsCacheModel(hangs.toList())

    override fun onFrame(frameTimeNanos: Long) {
        // The ratio is read every frame and scaled to µs, e.g. 0.25 gives a 250,000 µs threshold.
        uiHangsCalculator.calculateUiHang(frameTimeNanos, configStateProvider.uiHangThresholdRatio * MICROS_PER_SECOND)
            ?.let(hangs::add)
    }

    private companion object {
        const val MICROS_PER_SECOND = 1_000_000f
    }
}
