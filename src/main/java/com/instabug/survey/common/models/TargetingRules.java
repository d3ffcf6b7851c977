/*
 * Targeting rules for a survey: condition lists for primitive types, custom attributes and user
 * events, a list of events, a trigger, a frequency and an operator string that defaults to "and".
 * The class round-trips through a JSON string for the Cacheable contract. fromJson hands the three
 * condition lists to SurveyCondition.fromJsonArray and the events to SurveyEvent. The nested
 * trigger and frequency objects are passed on as strings to their own static fromJson.
 */
package com.instabug.survey.common.models;

import com.instabug.library.internal.storage.cache.Cacheable;
import com.instabug.library.util.filters.Filters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetingRules implements Cacheable, Serializable {

    /**
     * All fields start non-null, and fromJson replaces one only when its key is present, so
     * parsing {} keeps every default, including operator "and".
     */
    private ArrayList primitiveTypes = new ArrayList();

    private ArrayList customAttributes = new ArrayList();

    private ArrayList events = new ArrayList();

    private ArrayList userEvents = new ArrayList();

    private Trigger trigger = new Trigger();

    private Frequency frequency = new Frequency();

    private String operator = "and";

    /**
     * {@inheritDoc}
     */
    @Override
    public void fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("primitive_types")) {
            setPrimitiveTypes(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("primitive_types")));
        }

        if (jsonObject.has("custom_attributes")) {
            setCustomAttributes(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("custom_attributes")));
        }
        if (jsonObject.has("user_events")) {
            setUserEvents(SurveyCondition.fromJsonArray(jsonObject.getJSONArray("user_events")));
        }
        if (jsonObject.has("events")) {
            setEvents(SurveyEvent.fromJsonArray(jsonObject.getJSONArray("events")));
        }

        if (jsonObject.has("operator")) {
            setOperator(jsonObject.getString("operator"));
        }

        if (jsonObject.has("trigger")) {
            setTrigger(Trigger.fromJson(jsonObject.getJSONObject("trigger").toString()));
        }

        if (jsonObject.has("frequency")) {
            setFrequency(Frequency.fromJson(jsonObject.getJSONObject("frequency").toString()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject
                .put("primitive_types", SurveyCondition.toJsonArray(primitiveTypes))
                .put("custom_attributes", SurveyCondition.toJsonArray(customAttributes))
                .put("user_events", SurveyCondition.toJsonArray(userEvents))
                .put("events", SurveyEvent.toJsonArray(events))
                .put("trigger", trigger.toJson())
                .put("frequency", frequency.toJson())
                .put("operator", getOperator());

        return jsonObject.toString();
    }

    /**
     * Builds a fresh instance, so keys absent from the string keep the field defaults.
     */
    public static TargetingRules parse(String targeting) throws JSONException {
        TargetingRules targetingRules = new TargetingRules();

        targetingRules.fromJson(targeting);

        return targetingRules;
    }

    public String getOperator() {
        return operator;
    }

    public void setPrimitiveTypes(ArrayList primitiveTypes) {
        this.primitiveTypes = primitiveTypes;
    }

    public ArrayList getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(ArrayList customAttributes) {
        this.customAttributes = customAttributes;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setUserEvents(ArrayList userEvents) {
        this.userEvents = userEvents;
    }

    public ArrayList getEvents() {
        return events;
    }

    public void setEvents(ArrayList events) {
        this.events = events;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public ArrayList getUserEvents() {
        return userEvents;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    /**
     * Parses the toJson string back into a JSONObject, so it throws whatever toJson throws.
     */
    public static JSONObject toJsonObject(TargetingRules targetingRules) throws JSONException{
        return new JSONObject(targetingRules.toJson());
    }

    /**
     * Returns the result of the completeConditions filter; the primitiveTypes field is not
     * reassigned, and toJson still writes the unfiltered list. This is the only getter that
     * exposes primitive types.
     */
    public ArrayList getFilteredPrimitiveTypes() {
        //returns the primitive types with the filter applied
        return Filters.applyOn(primitiveTypes).apply(com.instabug.survey.utils.SurveyConditionFilters.completeConditions()).thenGet();
    }
}
