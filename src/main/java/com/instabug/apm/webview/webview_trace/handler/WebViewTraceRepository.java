package com.instabug.apm.webview.webview_trace.handler;

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent;

public interface WebViewTraceRepository {

    /**
     * Events, start, end and the lookups are keyed by the web view's trace id; removal takes the
     * id of the UI trace whose web view traces it ends.
     */
    void recordEvent(long traceId, TraceEvent event);

    /**
     * The boolean results report whether the start or end was accepted.
     */
    boolean startTrace(long traceId);

    boolean endTrace(long traceId);

    /**
     * Takes a UI trace id, unlike every other method here, which takes a web view's trace id.
     */
    void removeTrace(long uiTraceId);

    boolean isTracing(long traceId);

    boolean isVitalsEnabled(long traceId);
}
