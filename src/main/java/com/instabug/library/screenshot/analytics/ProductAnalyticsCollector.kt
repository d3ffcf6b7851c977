package com.instabug.library.screenshot.analytics

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** The analytics that the SDK's features share. */
class CommonAnalyticsCollector

/** A feature's analytics, over the shared ones and the feature's repro configurations. */
class ProductAnalyticsCollector(
    val commonCollector: CommonAnalyticsCollector,
    val reproConfigurations: ReproConfigurationsProvider
)
