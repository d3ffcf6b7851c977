package com.instabug.library.internal.servicelocator;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.WatchableSpansCacheDirectory;
import com.instabug.library.logscollection.DataWatcher;
import com.instabug.library.visualusersteps.ReproCompositeProxy;

public final class CoreServiceLocator {
    private CoreServiceLocator() {
    }

    @Nullable
    public static SharedPreferences getInstabugSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static final ReproCompositeProxy reproCompositeProxy = new ReproCompositeProxy();
    private static final WatchableSpansCacheDirectory reproScreenshotsCacheDir = new WatchableSpansCacheDirectory() {
    };
    private static final DataWatcher hubDataWatcher = new DataWatcher() {
    };

    /** The repro capturing proxy that all features evaluate. */
    public static ReproCompositeProxy getReproCompositeProxy() {
        return reproCompositeProxy;
    }

    public static WatchableSpansCacheDirectory getReproScreenshotsCacheDir() {
        return reproScreenshotsCacheDir;
    }

    public static DataWatcher getHubDataWatcher() {
        return hubDataWatcher;
    }
}
