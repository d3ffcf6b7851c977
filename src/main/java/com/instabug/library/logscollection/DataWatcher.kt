package com.instabug.library.logscollection

/** Watches the data that the SDK's hub collects. */
interface DataWatcher
