/*
 * One survey-targeting condition made of three strings: a key, an operator and a value. For the
 * Cacheable contract it converts to and from a JSON string. The static helpers convert whole
 * lists: fromJsonArray parses each element into a new condition, and toJsonArray serializes each
 * condition and parses it back into a JSONObject.
 */
package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Condition for targeting surveys
 */
public class SurveyCondition implements Cacheable, Serializable {

    private String key;
    private String value;
    private String operator;


    public String getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("key")) {
            setKey(jsonObject.getString("key"));
        }
        if (jsonObject.has("value")) {
            setValue(jsonObject.getString("value"));
        }
        if (jsonObject.has("operator")) {
            setOperator(jsonObject.getString("operator"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJson() throws JSONException {
        // In org.json, put with a null value removes the key, so unset fields are left out of the
        // output.
        JSONObject jsonObject = new JSONObject();

        jsonObject
                .put("key", getKey())
                .put("value", value)
                .put("operator", operator);

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // For example, key k, operator op and value v give "(key: k) op (value: v)".
        return '(' +
                "key: " + key + ") " +

                operator +

                " (value: " + value + ')';
    }

    /**
     * A null list yields an empty array; every element is cast to SurveyCondition, so an element
     * of any other type throws ClassCastException.
     */
    public static JSONArray toJsonArray(ArrayList surveyConditions) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        if (surveyConditions != null) {
            for (int i = 0; i < surveyConditions.size(); i++) {
                jsonArray.put(new JSONObject(((SurveyCondition) surveyConditions.get(i)).toJson()));
            }
        }

        return jsonArray;
    }

    /**
     * Unlike toJsonArray, this does not accept null; each element must be a JSON object, or
     * getJSONObject throws.
     */
    public static ArrayList fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<SurveyCondition> surveyConditions = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            SurveyCondition surveyCondition = new SurveyCondition();
            surveyCondition.fromJson(jsonArray.getJSONObject(i).toString());
            surveyConditions.add(surveyCondition);
        }

        return surveyConditions;
    }

    /**
     * Setters return this so that calls can be chained.
     */
    public SurveyCondition setOperator(String operator) {
        this.operator = operator;
        return this;
    }

    public SurveyCondition setValue(String value) {
        this.value = value;
        return this;
    }

    public String getKey() {
        return key;
    }

    public SurveyCondition setKey(String key) {
        this.key = key;
        return this;
    }
}
