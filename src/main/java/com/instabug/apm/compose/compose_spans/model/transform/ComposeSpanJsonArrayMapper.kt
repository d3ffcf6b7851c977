/*
 * Builds the upload JSON array from cached span rows. A null or empty list, or any exception while
 * mapping, yields null. Rows with no spans string are skipped. Screen-load fields are added only
 * when the configuration allows tracing and the row is marked as a screen.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import com.instabug.apm.compose.compose_spans.configuration.ComposeConfiguration
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.apm.di.Provider
import com.instabug.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_COMPOSABLE_NAME = "n"
private const val KEY_SPANS = "stgs"
private const val KEY_IS_SCREEN_LOAD = "isl"
private const val KEY_START_TIMESTAMP = "st"
private const val KEY_DURATION_MICROS = "dmus"

internal class ComposeSpanJsonArrayMapper(
    private val configurationProvider: Provider<ComposeConfiguration?>
) : Mapper<List<ComposeSpansCacheModel>?, JSONArray?> {
    override fun map(from: List<ComposeSpansCacheModel>?): JSONArray? = runCatching {
        val configuration = configurationProvider()
        // A missing configuration counts as tracing not allowed.
        val shouldAddScreenFields = configuration?.isTracingAllowed ?: false
        if (from.isNullOrEmpty()) {
            null
        } else {
            JSONArray(from.mapNotNull { toJsonObject(it, shouldAddScreenFields) })
        }
    }.getOrNull()

    private fun toJsonObject(
        model: ComposeSpansCacheModel,
        shouldAddScreenFields: Boolean
    ): JSONObject? {
        if (model.spansJsonString.isNullOrEmpty()) {
            return null
        }
        return JSONObject().apply {
            put(KEY_COMPOSABLE_NAME, model.name)
            if (shouldAddScreenFields) {
                addScreenFields(this, model)
            }
            // Re-parses the stored string so the phases nest as a real array. A malformed string
            // throws, and runCatching then turns the whole result into null.
            put(KEY_SPANS, JSONArray(model.spansJsonString))
        }
    }

    private fun addScreenFields(json: JSONObject, model: ComposeSpansCacheModel): JSONObject? {
        // toJsonObject ignores the return value, so returning null just leaves the screen keys
        // out.
        if (!model.shouldShowAsScreen) return null
        return json.apply {
            put(KEY_IS_SCREEN_LOAD, model.shouldShowAsScreen)
            put(KEY_START_TIMESTAMP, model.startTimestampMicros)
            put(KEY_DURATION_MICROS, model.durationMicros)
        }
    }
}
