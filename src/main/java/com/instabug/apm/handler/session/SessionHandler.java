package com.instabug.apm.handler.session;

import androidx.annotation.Nullable;

import com.instabug.apm.cache.model.SessionCacheModel;

/** The APM sessions, one for each core session. */
public interface SessionHandler {
    /** The APM session of the running core session. */
    @Nullable
    SessionCacheModel getCurrentSession();

    /**
     * The id of the current APM session, or null while none has started.
     */
    @Nullable
    String getCurrentSessionId();

    /** The id of the APM session that came before the given one. */
    @Nullable
    String getPreviousSessionId(String sessionId);
}
