/*
 * Serializes cached web view traces into a JSON array. Each trace becomes an object with its url,
 * start time, duration, full-screen flag and, when present, parsed vitals. Any failure is reported
 * as a non-fatal diagnostic and turns the whole result into null.
 */
package com.instabug.apm.webview.webview_trace;

import com.instabug.apm.webview.webview_trace.model.WebViewCacheModel;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.map.Mapper;

import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewTraceMapper implements Mapper<List<WebViewCacheModel>, JSONArray> {
    @Override
    public JSONArray map(List<WebViewCacheModel> data) {
        return toJsonArray(data);
    }

    private JSONObject toJson(WebViewCacheModel trace) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("u", trace.getUrl());
        json.put("st", trace.getStartTimeMicro());
        json.put("dmus", trace.getDurationMicro());
        json.put("fsc", trace.isFullScreen());
        String vitals = trace.getVitalsJsonObject();
        // Null or blank vitals are left out. A malformed vitals string throws JSONException, which
        // aborts the whole array.
        if (vitals != null && !StringsKt.isBlank(vitals)) {
            json.put("vtl", new JSONObject(vitals));
        }
        return json;
    }

    public JSONArray toJsonArray(List<WebViewCacheModel> list) {
        try {
            JSONArray array = null;
            // A null or empty list gives null, not an empty array.
            if (list != null && !list.isEmpty()) {
                array = new JSONArray();
                for (WebViewCacheModel trace : list) {
                    // A null entry is passed to the array as null rather than skipped, so
                    // positions match the input list.
                    array.put(trace != null ? toJson(trace) : null);
                }
            }
            return array;
        } catch (Throwable th) {
            IBGDiagnostics.reportNonFatal(th, "Error occurred while syncing WebViewTraces");
            return null;
        }
    }
}
