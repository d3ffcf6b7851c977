/*
 * Hands out shared core objects through static getters: SharedPreferences opened in private mode
 * under a given name, plus one process-wide DataWatcher and one CommonAnalyticsCollector. Both are
 * created once when the class loads, so every caller gets the same instance of each.
 */
package com.instabug.library.internal.servicelocator;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.logscollection.DataWatcher;
import com.instabug.library.screenshot.analytics.CommonAnalyticsCollector;

public final class CoreServiceLocator {
    private CoreServiceLocator() {
    }

    @Nullable
    public static SharedPreferences getInstabugSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static final DataWatcher hubDataWatcher = new DataWatcher() {
    };

    public static DataWatcher getHubDataWatcher() {
        return hubDataWatcher;
    }

    private static final CommonAnalyticsCollector commonAnalyticsCollector = new CommonAnalyticsCollector();

    public static CommonAnalyticsCollector getCommonAnalyticsCollector() {
        return commonAnalyticsCollector;
    }
}
