package com.instabug.commons

/** The registry of the listeners to the crash-family detectors. */
class DetectorsListenersRegistry
