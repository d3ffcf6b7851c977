package com.instabug.apm.webview.vital

/** Receives a page's Web Vitals: CLS unitless, FID and LCP in ms. */
interface VitalListener {
    fun onCls(value: Double)
    fun onFid(value: Double)
    /**
     * Named onLCP, unlike onCls and onFid; implementers must match the case.
     */
    fun onLCP(value: Double)
}
