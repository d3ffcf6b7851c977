/*
 * Stores a list of crash event models in shared preferences as a single JSON array string, with
 * each element being a model's own JSON form, and rebuilds the list the same way. Failures in
 * either direction are logged: a read then returns the default, and a write returns the editor
 * with nothing added.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.crash.models.CrashEventModel
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONArray
import org.json.JSONObject

internal class CrashMetadataListStrategy :
    ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<List<CrashEventModel>?> {

    override fun get(
        preferences: SharedPreferences,
        key: String,
        defaultValue: List<CrashEventModel>?
    ) = readList(preferences, key, defaultValue)

    override fun put(
        editor: SharedPreferences.Editor,
        key: String,
        value: List<CrashEventModel>?
    ): SharedPreferences.Editor =
        writeList(editor, key, value)

    fun readList(
        preferences: SharedPreferences,
        key: String,
        defaultValue: List<CrashEventModel>?
    ): List<CrashEventModel>? = runCatching {
        // A missing key returns the default. The read is all-or-nothing: one bad element throws,
        // and the whole list is replaced by the default.
        val stringRepresentation = preferences.getString(key, null)
        if(stringRepresentation != null) {
            val jsonArray = JSONArray(stringRepresentation)
            val list = mutableListOf<CrashEventModel>()
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val crashItem = CrashEventModel().also {
                    // Each element is turned back into a string and parsed by the model, so an
                    // element that is not an object throws.
                    it.fromJson(jsonObject.toString())
                }
                list.add(crashItem)
            }
            list
        } else {
            defaultValue
        }
    }.getOrElse {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while getting the response from sharedpref" + it.message
        )
        defaultValue
    }


    fun writeList(
        editor: SharedPreferences.Editor,
        key: String,
        value: List<CrashEventModel>?
    ): SharedPreferences.Editor = runCatching {
        if (value == null) {
            // Android treats a null string as removing the key, so a later read returns the
            // default.
            editor.putString(key, null)
        }
        value?.let { list ->
            val jsonArray = JSONArray()
            list.forEach {
                val jsonObject = JSONObject(it.toJson())
                jsonArray.put(jsonObject)
            }
            // An empty list is stored as an empty array and reads back as an empty list, not the
            // default.
            editor.putString(key, jsonArray.toString())
        }
        // Nothing is committed or applied here; the caller must persist the editor.
        editor
    }.getOrElse {
        InstabugSDKLogger.e(
            "IBG-CR",
            "something went wrong while putting the response from sharedpref" + it.message
        )
        editor
    }
}
