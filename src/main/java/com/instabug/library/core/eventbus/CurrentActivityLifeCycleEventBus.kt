package com.instabug.library.core.eventbus

import android.app.Activity
import com.instabug.library.core.eventbus.eventpublisher.EventBus

/** The bus of the current activity's lifecycle: each event is the activity. */
object CurrentActivityLifeCycleEventBus : EventBus<Activity>()
