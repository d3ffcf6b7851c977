package com.instabug.apm.webview.webview_trace.model

/** The Web Vitals a trace keeps. */
internal object VitalsKeys {
    /**
     * Exact, case-sensitive strings; a key spelled differently is not in the set.
     */
    val keys = setOf("lcp_mus", "cls", "fid_mus")
}
