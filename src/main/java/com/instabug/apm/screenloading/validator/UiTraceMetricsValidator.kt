/*
 * Checks that a cached screen-loading record carries all six stage timing metrics under fixed
 * keys, with each value above zero.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.cache.model.ScreenLoadingCache
import com.instabug.apm.sanitization.Validator

class UiTraceMetricsValidator : Validator<ScreenLoadingCache> {

    private val metricKeys = arrayOf(
        "ac_on_c_mus",
        "ac_on_st_mus",
        "ac_on_r_mus",
        "ac_on_c_mus_st",
        "ac_on_st_mus_st",
        "ac_on_r_mus_st"
    )

    // Valid only when every stage metric is present and positive
    override fun validate(item: ScreenLoadingCache): Boolean {
        // A null or empty metrics map makes `takeIf` yield null, so the result falls to false.
        // Otherwise `all` stops at the first key that is missing or not positive.
        return metricKeys.takeIf {
            !item.metrics().isNullOrEmpty()
        }?.asSequence()?.map {
            item.metrics()?.get(it)
        }?.all { metric ->
            metric != null && metric > 0
        } ?: false
    }
}
