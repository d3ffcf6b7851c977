/*
 * Turns the launch stage timings held by an AppLaunchDataRepository into an AppLaunchCacheEntry
 * for a hot, warm or cold launch. createLaunchCache takes a snapshot of the stages and picks a
 * filler by the type string. Each filler sets the start time and duration from a first and a last
 * stage, then attaches a string parameter map. The parameter builders nest: cold extends warm,
 * which extends hot, so a cold entry carries the keys of every stage.
 */
package com.instabug.apm.lifecycle

import com.instabug.apm.cache.model.AppLaunchCacheEntry
import com.instabug.apm.model.LaunchStage
import com.instabug.apm.model.StageTiming

class AppLaunchCacheBuilder : AppLaunchCacheProvider {

    private fun fillHotLaunch(
        cacheEntry: AppLaunchCacheEntry,
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ) {
        // A hot launch is measured over the activity start stage alone
        applyStageDuration(
            cacheEntry,
            stages[LaunchStage.ACTIVITY_START],
            stages[LaunchStage.ACTIVITY_START]
        )
        cacheEntry.params = hotLaunchParams(stages, repository)
    }

    private fun fillWarmLaunch(
        cacheEntry: AppLaunchCacheEntry,
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ) {
        // Measured from the start of activity creation to the end of activity start; if creation
        // timing is missing, no duration is set, but the params are still filled, with zeros for
        // that stage.
        applyStageDuration(
            cacheEntry,
            stages[LaunchStage.ACTIVITY_CREATION],
            stages[LaunchStage.ACTIVITY_START]
        )
        cacheEntry.params = warmLaunchParams(stages, repository)
    }

    override fun createLaunchCache(
        screenName: String,
        type: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): AppLaunchCacheEntry? {
        // The stages are copied once, so every helper below reads the same set of stages.
        val stages = appLaunchDataRepository.appLaunchStages.toMap()
        // Every launch type ends at the activity start stage, so without it no entry is built and
        // the caller gets null.
        if (stages[LaunchStage.ACTIVITY_START] == null) return null
        val entry = AppLaunchCacheEntry().apply {
            this.screenName = screenName
            this.type = type
        }
        // A type other than these three strings leaves the entry with only its screen name and
        // type; its timing fields and params keep their initial values.
        when (type) {
            "hot" -> fillHotLaunch(entry, stages, appLaunchDataRepository)
            "warm" -> fillWarmLaunch(entry, stages, appLaunchDataRepository)
            "cold" -> fillColdLaunch(entry, stages, appLaunchDataRepository)
        }
        return entry
    }

    private fun hotLaunchParams(
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ): MutableMap<String, String> = HashMap<String, String>().apply {
        // The let runs even when the stage is absent, so missing timings are written as "0" rather
        // than left out.
        stages[LaunchStage.ACTIVITY_START].let { startRecord ->
            put("ac_on_st_mus_st", (startRecord?.startTimeStampMicro ?: 0L).toString())
            put("ac_on_st_mus", (startRecord?.durationMicro ?: 0L).toString())
        }
        // When the repository flag is on, eal_mus is written as the literal "0".
        if (repository.isEalEnabled) {
            put("eal_mus", "0")
        }
    }

    private fun warmLaunchParams(
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // The hot map is reused, and the activity creation keys are added to that same instance.
        val base = hotLaunchParams(stages, repository)
        stages[LaunchStage.ACTIVITY_CREATION].let { record ->
            base["ac_on_c_mus_st"] = (record?.startTimeStampMicro ?: 0L).toString()
            base["ac_on_c_mus"] = (record?.durationMicro ?: 0L).toString()
        }
        return base
    }

    private fun fillColdLaunch(
        cacheEntry: AppLaunchCacheEntry,
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ) {
        applyStageDuration(
            cacheEntry,
            stages[LaunchStage.APP_CREATION],
            stages[LaunchStage.ACTIVITY_START]
        )
        cacheEntry.params = coldLaunchParams(stages, repository)
    }

    private fun coldLaunchParams(
        stages: Map<LaunchStage, StageTiming?>,
        repository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Builds on the warm params, so a cold map holds the hot, warm and app creation keys.
        val base = warmLaunchParams(stages, repository)
        stages[LaunchStage.APP_CREATION].let { record ->
            base["ap_on_c_mus_st"] = (record?.startTimeStampMicro ?: 0L).toString()
            base["ap_on_c_mus"] = (record?.durationMicro ?: 0L).toString()
        }
        return base
    }

    // The launch spans from the start of the first stage to the end of the last one
    private fun applyStageDuration(
        cacheEntry: AppLaunchCacheEntry,
        stageStart: StageTiming?,
        stageEnd: StageTiming?
    ) {
        // If either stage is missing, startTime and duration are left as they were.
        if (stageStart != null && stageEnd != null) {
            cacheEntry.startTime = stageStart.startTimeStampMicro
            // The duration uses the first stage's startTimeMicro, not the startTimeStampMicro
            // stored as startTime; for example, startTimeMicro 1000 and an end stage endTimeMicro
            // of 4500 give 3500.
            cacheEntry.duration = stageEnd.endTimeMicro - stageStart.startTimeMicro
        }
    }
}
