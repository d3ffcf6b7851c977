/*
 * Declares how screen start and end are recorded by name, view id and epoch microseconds, plus the
 * controls that start, stop, pause and resume tracking.
 */
package com.instabug.apm.uitrace.manager;

public interface UiTraceManager {

    void recordScreenStart(String traceName,long viewId, long epochTimestampUs);

    void recordScreenEnd(String traceName, long viewId, long epochTimestampUs);

    void startTracking();

    void stopTracking();

    void pauseTracking();
    void resumeTracking();
}
