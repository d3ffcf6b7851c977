/*
 * Gets told, as a Boolean, whether a feature is available.
 */
package com.instabug.apm.configuration.cp

fun interface FeatureAvailabilityCallback {
    operator fun invoke(isAvailable: Boolean)
}
