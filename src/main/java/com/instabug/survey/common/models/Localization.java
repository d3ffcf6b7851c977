/*
 * Serializable holder for a survey's localization settings: a localized flag, a list of locales
 * and the current locale. It is read from and written into org.json objects.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Localization implements Serializable {

    private List locales;
    private String currentLocale;
    private boolean localized = false;

    /**
     * A missing "localized" becomes false and a missing "current_locale" gives optString's empty
     * default, not null; the locale list is replaced only when "locales" is present, otherwise the
     * earlier list stays.
     */
    public void fromJson(JSONObject json) throws JSONException {
        setLocalized(json.optBoolean("localized", false));
        setCurrentLocale(json.optString("current_locale"));
        if (json.has("locales")) {
            setLocalesFromJson(json.getJSONArray("locales"));
        }

    }

    /**
     * Writes into the caller's object; a null target is ignored, and null locales or a null
     * current locale are left out.
     */
    public void toJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        jsonObject.put("localized", localized);
        if (locales != null) {
            jsonObject.put("locales", new JSONArray(locales));
        }
        if (currentLocale != null) {
            jsonObject.put("current_locale", currentLocale);
        }
    }

    public boolean isLocalized() {
        return localized;
    }

    /**
     * Never returns null: an unset list comes back as an immutable empty list.
     */
    public List getLocales() {
        return locales == null ? Collections.emptyList() : locales;
    }

    /**
     * Builds a fresh list and replaces the stored one rather than appending to it.
     */
    public void setLocalesFromJson(JSONArray json) throws JSONException {
        List<String> localesTemp = new ArrayList<>();
        for (int i = 0; i < json.length(); i++)
            localesTemp.add(json.getString(i));
        setLocales(localesTemp);
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    public String getCurrentLocale() {
        return currentLocale;
    }

    public void setLocalized(boolean localized) {
        this.localized = localized;
    }

    public void setLocales(List locales) {
        this.locales = locales;
    }
}
