package com.instabug.apm.cache.handler.experiment

import com.instabug.library.map.TwoWayMapper
import org.json.JSONArray

/** The experiments that the app ran in each session. */
interface ExperimentCacheHandler {
    fun saveExperiments(experiments: List<*>, sessionId: String): Long
    fun getExperiments(sessionId: String): List<*>
    fun clear()
}

/** Keeps a list of experiments as the bytes of its JSON array. */
internal class ExperimentsMapper : TwoWayMapper<List<*>, ByteArray> {
    /**
     * Kotlin encodes with UTF-8 here, and the String(ByteArray) below decodes with UTF-8, so the
     * bytes round-trip.
     */
    override fun mapForwards(from: List<*>): ByteArray = JSONArray(from).toString().toByteArray()

    /**
     * Elements come back as JSON values, so saved maps and lists return as JSONObject and
     * JSONArray.
     */
    override fun mapBackwards(from: ByteArray): List<*> =
        JSONArray(String(from)).let { array -> MutableList(array.length()) { array.get(it) } }
}
