/*
 * Turns a nullable map of webview vitals into a JSON object string, or null when there is nothing
 * to report. Callers get an instance through the static getMapper, and map delegates to
 * toJsonString. toJsonString keeps only the keys listed in VitalsKeys.keys and writes at most
 * three known fields.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.library.map.Mapper
import org.json.JSONObject

/**
 * Maps a map of webview Vitals to a JSON string.
 */
internal class VitalsMapper : Mapper<Map<String, Double>?, String?> {

    companion object {
        @JvmStatic
        fun getMapper(): Mapper<Map<String, Double>?, String?> {
            return VitalsMapper()
        }
    }

    override fun map(vitals: Map<String, Double>?): String? = toJsonString(vitals)

    /**
     * Maps a map of Vitals to a [String] representing a JSON object.
     */
    fun toJsonString(vitals: Map<String, Double>?): String? {
        // Null input, or a map with no allowed keys, gives null. Allowed keys other than the three
        // written below add nothing, so the result can be "{}". For example, {"lcp_mus": 1234.7,
        // "cls": 0.05} gives {"lcp_mus":1234,"cls":0.05}.
        return vitals?.filterKeys { key -> key in VitalsKeys.keys }
            ?.takeIf { filtered -> filtered.isNotEmpty() }
            ?.let { filtered ->
                JSONObject().apply {
                    putLongField("lcp_mus", filtered)
                    putDoubleField("cls", filtered)
                    putLongField("fid_mus", filtered)
                }.toString()
            }
    }

    /**
     * Missing keys are skipped. toLong truncates toward zero, so 1234.7 becomes 1234.
     */
    private fun JSONObject.putLongField(key: String, values: Map<String, Double>) {
        values[key]?.let { put(key, it.toLong()) }
    }

    /**
     * The value is stored as a double, and JSONObject.put throws JSONException for NaN or infinite
     * values.
     */
    private fun JSONObject.putDoubleField(key: String, values: Map<String, Double>) {
        values[key]?.let { put(key, it) }
    }

}
