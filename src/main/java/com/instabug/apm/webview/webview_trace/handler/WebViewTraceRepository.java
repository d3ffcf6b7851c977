package com.instabug.apm.webview.webview_trace.handler;

import com.instabug.apm.webview.webview_trace.model.event.TraceEvent;

public interface WebViewTraceRepository {

    /**
     * Events, start, end and removal are all keyed by the same trace id.
     */
    void recordEvent(long traceId, TraceEvent event);

    /**
     * The boolean results report whether the start or end was accepted.
     */
    boolean startTrace(long traceId);

    boolean endTrace(long traceId);

    void removeTrace(long traceId);

    boolean isTracing(long traceId);

    boolean isVitalsEnabled(long traceId);
}
