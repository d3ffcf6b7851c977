/*
 * Callback for configuration events: a retry count, session-state reset and change notice.
 */
package com.instabug.apm.configuration;

public interface ApmConfigCallback {
    int getRetryCount();
    void setRetryCount(int retryCount);
    void resetSessionState();
    void onConfigChanged();
}
