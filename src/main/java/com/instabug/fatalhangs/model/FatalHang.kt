package com.instabug.fatalhangs.model

/** A main thread blocked past the threshold: [report] is what is sent for it, as JSON. */
class FatalHang(val id: String, val report: String)
