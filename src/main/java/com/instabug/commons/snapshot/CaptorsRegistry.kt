package com.instabug.commons.snapshot

/** The registry of the captors of the app's state snapshots. */
class CaptorsRegistry
