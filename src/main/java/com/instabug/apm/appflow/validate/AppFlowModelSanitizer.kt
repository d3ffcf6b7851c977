/*
 * Builds a cleaned copy of an app-flow attribute: the name goes through the injected sanitizer,
 * and the key and value are trimmed, with nulls kept as null.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.sanitization.Sanitizer

internal class AppFlowModelSanitizer(
    private val appFlowNameSanitizer: Sanitizer<String?>,
) : Sanitizer<AppFlowAttribute> {
    override fun sanitize(item: AppFlowAttribute): AppFlowAttribute {
        return AppFlowAttribute(
            name = appFlowNameSanitizer.sanitize(item.name),
            key = item.key?.trim(),
            value = item.value?.trim(),
        )
    }
}
