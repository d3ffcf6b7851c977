package com.instabug.survey.utils;

import com.instabug.library.util.filters.Filters;
import com.instabug.survey.common.models.SurveyCondition;

import java.util.ArrayList;

public final class SurveyConditionFilters {
    private SurveyConditionFilters() {
    }

    /** Keeps the conditions that can be checked: those with a key, an operator and a value. */
    public static Filters.Filter<ArrayList> completeConditions() {
        return conditions -> {
            ArrayList<SurveyCondition> complete = new ArrayList<>();
            for (Object item : conditions) {
                // Every item must be a SurveyCondition, or a ClassCastException is thrown.
                SurveyCondition condition = (SurveyCondition) item;
                // Incomplete conditions are dropped rather than failing the list. Empty input
                // gives an empty list.
                if (condition.getKey() != null && condition.getOperator() != null && condition.getValue() != null) {
                    complete.add(condition);
                }
            }
            return complete;
        };
    }
}
