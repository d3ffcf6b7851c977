/*
 * Reads one survey back from its surveys_table row by id and maps each column onto a new Survey.
 * Flag columns count as true only when they hold 1. Answers come from a JSON array of strings, and
 * localization from a JSON object. A row whose JSON can't be parsed is logged and gives null
 * rather than a half-filled survey.
 */
package com.instabug.survey.cache;

import android.database.Cursor;

import androidx.annotation.Nullable;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.survey.common.models.Localization;
import com.instabug.survey.common.models.TargetingRules;
import com.instabug.survey.models.Survey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The surveys kept in the SDK database (surveys_table). */
public final class SurveyCache {
    private SurveyCache() {
    }

    /** The cached survey with this id; null when there is none or its row can't be read. */
    @Nullable
    public static Survey getSurvey(long id) {
        // Try-with-resources closes the cursor on every path, including the early null return and
        // the JSON failure.
        try (Cursor cursor = DatabaseManager.getInstance().openDatabase().query("surveys_table", null,
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            // When no row matches, moveToFirst is false and null is returned. Only the first
            // matching row is ever read.
            if (!cursor.moveToFirst()) return null;
            Survey survey = new Survey(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            survey.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            // Only the stored value 1 means true; 0, 2 or any other value reads as false.
            survey.setOptInSurvey(cursor.getInt(cursor.getColumnIndexOrThrow("opt_in")) == 1);
            survey.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
            survey.setAnswered(cursor.getInt(cursor.getColumnIndexOrThrow("answered")) == 1);
            // Answers are appended to the new survey's list, which is still empty at this point.
            JSONArray answers = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("answers")));
            for (int i = 0; i < answers.length(); i++) survey.getAnswers().add(answers.getString(i));
            survey.setTargeting(TargetingRules.parse(cursor.getString(cursor.getColumnIndexOrThrow("targeting"))));
            Localization localization = new Localization();
            localization.fromJson(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("localization"))));
            survey.setLocalization(localization);
            return survey;
        } catch (JSONException e) {
            InstabugSDKLogger.e("IBG-Surveys", "Couldn't read survey " + id, e);
            return null;
        }
    }
}
