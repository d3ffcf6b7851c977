package com.instabug.library.util;

import android.content.Context;

/** Where the SDK keeps its sessions. */
public class SessionStore {
    private final Context context;

    public SessionStore(Context context) {
        this.context = context;
    }
}
