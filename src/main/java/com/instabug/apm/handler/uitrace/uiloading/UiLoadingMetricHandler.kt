package com.instabug.apm.handler.uitrace.uiloading

import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.model.EventTimeMetricCapture

/**
 * Gathers one screen's loading: the capture of each lifecycle stage it went through, by position
 * (0 pre-created to 8 post-resumed; 9 the capture posted after the resume below API 29), and the
 * capture of the moment the app reported its loading ended.
 */
interface UiLoadingMetricHandler {
    fun addTimeMetric(timeMetric: EventTimeMetricCapture)
    fun addStageMetric(stage: Int, timeMetric: EventTimeMetricCapture)
    fun supportsStage(stage: Int): Boolean
    fun buildCache(): ScreenLoadingCache?
}

/**
 * From API 29 the activity's create, start and resume each run from its pre to its post callback
 * (0-2, 3-5, 6-8); below it, without those, from its own callback to the next one's (1-4, 4-7,
 * 7-9). Each gives its duration (ac_on_c_mus, ac_on_st_mus, ac_on_r_mus) and its start (the same
 * with _st); the reported end gives esl_mus, counted from the first stage.
 */
internal class UiLoadingMetricHandlerImpl(private val belowApi29: Boolean) : UiLoadingMetricHandler {
    /**
     * One slot per stage position 0-9; a stage recorded again replaces its capture.
     */
    private val stages = arrayOfNulls<EventTimeMetricCapture>(10)
    private var end: EventTimeMetricCapture? = null

    override fun addTimeMetric(timeMetric: EventTimeMetricCapture) {
        end = timeMetric
    }

    /**
     * stage must be within 0-9, or the array write throws.
     */
    override fun addStageMetric(stage: Int, timeMetric: EventTimeMetricCapture) {
        stages[stage] = timeMetric
    }

    /**
     * Position 9 is accepted only below API 29; every other position always is.
     */
    override fun supportsStage(stage: Int) = stage != 9 || belowApi29

    override fun buildCache(): ScreenLoadingCache {
        // Example below API 29: the create runs from slot 1 to slot 4.
        val bounds = if (belowApi29) listOf(1 to 4, 4 to 7, 7 to 9) else listOf(0 to 2, 3 to 5, 6 to 8)
        val metrics = HashMap<String, Long>()
        listOf("c", "st", "r").zip(bounds) { name, (from, to) ->
            val start = stages[from] ?: return@zip
            val finish = stages[to] ?: return@zip
            // Monotonic µs, e.g. captures at 2,000,000 and 2,350,000 give 350,000.
            metrics["ac_on_${name}_mus"] = finish.microTime - start.microTime
            metrics["ac_on_${name}_mus_st"] = start.timeStampMicro
        }
        // Needs both the first stage and the reported end; otherwise esl_mus is absent.
        stages[bounds[0].first]?.let { first -> end?.let { metrics["esl_mus"] = it.microTime - first.microTime } }
        return ScreenLoadingCache(metrics)
    }
}
