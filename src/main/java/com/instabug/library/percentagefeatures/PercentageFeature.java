/*
 * Holds a backend percentage and an SDK-side percentage for one feature, read from and written to
 * JSON under the keys be_value and sdk_value. The feature counts as enabled when the backend value
 * is non-zero and the SDK value does not exceed it. A null or malformed JSON string resets both
 * values to zero, which makes isEnabled false.
 */
package com.instabug.library.percentagefeatures;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation of percentage value enabled, sent from the BE
 */
public class PercentageFeature {

    static final String BE_VALUE = "be_value";
    static final String SDK_VALUE = "sdk_value";

    private double beValue = 0d;
    private double sdkValue = 0d;

    public PercentageFeature() {
    }

    public void fromJson(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // Keys that are missing or not numeric fall back to zero.
                setBeValue(jsonObject.optDouble(BE_VALUE, 0));
                setSdkValue(jsonObject.optDouble(SDK_VALUE, 0));
            } catch (JSONException e) {
                setBeValue(0d);
                setSdkValue(0d);
            }
        } else {
            setBeValue(0d);
            setSdkValue(0d);
        }
    }

    public double getBeValue() {
        return beValue;
    }

    public double getSdkValue() {
        return sdkValue;
    }

    public boolean isEnabled() {
        // For example, with beValue 30 and sdkValue 12.5 the feature is enabled, while sdkValue 45
        // disables it, and beValue 0 disables it whatever sdkValue is.
        return beValue != 0 && sdkValue <= beValue;
    }

    public void setBeValue(double beValue) {
        this.beValue = beValue;
    }

    public void setSdkValue(double sdkValue) {
        this.sdkValue = sdkValue;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BE_VALUE, beValue);
            jsonObject.put(SDK_VALUE, sdkValue);

            return JSONObjectInstrumentation.toString(jsonObject);
        } catch (JSONException e) {
            return "";
        }
    }
}
