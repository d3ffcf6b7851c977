/*
 * Unwraps an event's value for a typed validator or sanitizer. The cast is unchecked, so a value
 * of the wrong type fails only where it gets used, as a ClassCastException.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.model.ApmEvent
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.apm.sanitization.Validator

/** Validates an event's value. */
object EventValidator {
    @Suppress("UNCHECKED_CAST")
    fun <T> validate(validator: Validator<T>, event: ApmEvent): Boolean = validator.validate(event.value as T)
}

/** The event with its value sanitized. */
object EventSanitizer {
    /**
     * The sanitized event keeps the original event's time capture.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> sanitize(sanitizer: Sanitizer<T>, event: ApmEvent): ApmEvent? =
        ApmEvent(sanitizer.sanitize(event.value as T), event.timeCapture)
}
