/*
 * Turns a finished set of six captures into a cacheable row. Incomplete sets map to null. The
 * three start/end pairs become phase JSON objects, and the screen start and duration fields are
 * filled only when the composable should show as a screen.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.model.ComposeSpanCaptures
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The "st" and "dmus" keys are the same strings that ComposeSpanJsonArrayMapper uses for screen
 * fields.
 */
private const val PHASE_KEY_NAME = "n"
private const val PHASE_KEY_START = "st"
private const val PHASE_KEY_DURATION_MICROS = "dmus"

private const val IDX_COMPOSITION_START = 0
private const val IDX_COMPOSITION_END = 1
private const val IDX_MEASURING_START = 2
private const val IDX_MEASURING_END = 3
private const val IDX_RENDERING_START = 4
private const val IDX_RENDERING_END = 5

internal class ComposeSpanCacheMapper : Mapper<ComposeSpanCaptures, ComposeSpansCacheModel?> {
    override fun map(from: ComposeSpanCaptures): ComposeSpansCacheModel? {
        // Because every slot is non-null past this check, toPhaseJsonObject never returns null
        // here, so all three phases are always emitted in order.
        if (!from.isComplete()) return null

        val composableName = from.composableName
        val phasesJson = toPhasesJsonArray(from.captures)
        return ComposeSpansCacheModel(
            name = composableName,
            spansJsonString = phasesJson.toString(),
            shouldShowAsScreen = from.shouldShowAsScreen,
            startTimestampMicros = if (from.shouldShowAsScreen) from.startTimestampMicros else 0,
            durationMicros = if (from.shouldShowAsScreen) {
                // Non-screen composables store 0 for both the start timestamp and the duration.
                computeTotalMicros(from.captures)
            } else {
                0
            }
        )
    }

    /**
     * Measures from the first slot (composition start) to the last (rendering end) using
     * microTime, so captures at 1000 and 4500 give 3500. An absent end falls back to 0.
     */
    private fun computeTotalMicros(captures: Array<EventTimeMetricCapture?>): Long =
        (captures.lastOrNull()?.microTime ?: 0L) - (captures.firstOrNull()?.microTime ?: 0L)

    private fun toPhasesJsonArray(captures: Array<EventTimeMetricCapture?>): JSONArray {
        return JSONArray().apply {
            toPhaseJsonObject(captures, "composition", IDX_COMPOSITION_START, IDX_COMPOSITION_END)?.let {
                put(it)
            }
            toPhaseJsonObject(
                captures,
                "measuringAndLayout",
                IDX_MEASURING_START,
                IDX_MEASURING_END
            )?.let { put(it) }
            toPhaseJsonObject(captures, "rendering", IDX_RENDERING_START, IDX_RENDERING_END)?.let {
                put(it)
            }
        }
    }

    private fun toPhaseJsonObject(
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        startIndex: Int,
        endIndex: Int
    ): JSONObject? {
        val start = captures[startIndex] ?: return null
        val end = captures[endIndex] ?: return null
        return JSONObject().apply {
            put(PHASE_KEY_NAME, name)
            put(PHASE_KEY_START, start.timeStampMicro)
            // The duration uses the nanoTime difference truncated to microseconds, so 2,500,900 ns
            // gives 2500. The phase start instead records the start capture's timeStampMicro.
            val durationNanos = end.nanoTime - start.nanoTime
            val durationMicros = TimeUnit.NANOSECONDS.toMicros(durationNanos)
            put(PHASE_KEY_DURATION_MICROS, durationMicros)
        }
    }
}
