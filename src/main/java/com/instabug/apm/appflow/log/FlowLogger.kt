/*
 * Extension functions on InternalLogger that build the app-flow warning and debug messages. Each
 * one fills placeholder tokens in a fixed text with a name, key or limit, and then logs the
 * result. Null names or keys are replaced with empty strings. Where a message has several tokens,
 * the numbered ones are filled in order, %R1 first.
 */
package com.instabug.apm.appflow.log

import com.instabug.apm.logger.internal.InternalLogger

internal fun InternalLogger.logApiNotCalled(
    apiName: String,
) {
    // String.replace substitutes every %R in the text. For example, apiName "startFlow" yields
    // "startFlow wasn't called. ...".
    this.logWarning(
        "%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.instabug.com/reference#enable-or-disable-apm"
            .replace("%R", apiName)
    )
}

internal fun InternalLogger.logFeatureDisabled(
    apiName: String,
) {
    this.logWarning(
        "%R wasn't called as the feature seems to be disabled for your Instabug company account. Please contact support for more information."
            .replace("%R", apiName)
    )
}

internal fun InternalLogger.logEmptyFlowName() {
    this.logWarning("flow wasn't created. flow name can't be empty or null.")
}

internal fun InternalLogger.logNoFlowToEnd(
    name: String,
) {
    this.logWarning(
        "Can’t end flow, No flow existing with name %R, please start the flow by calling startFlow first."
            .replace("%R", name)
    )
}

internal fun InternalLogger.logFlowAlreadyStarted(
    name: String,
) {
    this.logWarning(
        "A flow with name %R already started, It will be abandoned and a new flow with the same name will be started."
            .replace("%R", name)
    )
}

internal fun InternalLogger.logNoFlowForAttribute(
    name: String,
) {
    this.logWarning(
        "Can’t set flow attribute, No flow existing with name %R, please start the flow by calling startFlow first."
            .replace("%R", name)
    )
}

internal fun InternalLogger.logNullAttributeKey(
    flowName: String?,
) {
    // A null flowName leaves an empty pair of quotes in the message.
    this.logWarning(
        "Flow attribute wasn't added to \"%R\". Flow attribute key can't be null or empty string."
            .replace("%R", flowName ?: "")
    )
}

/**
 * The 30-character limit is only stated in the text; nothing here checks the key's length.
 */
internal fun InternalLogger.logAttributeKeyTooLong(
    flowName: String?,
    key: String?,
) {
    // Example: key "k" and flowName "f" give: Flow attribute "k" wasn't added to "f" as it was too
    // long.
    this.logWarning(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute key names to 30 characters."
            .replace("%R1", key ?: "")
            .replace("%R2", flowName ?: "")
    )
}

internal fun InternalLogger.logEmptyAttributeValue(
    flowName: String?,
    key: String?,
) {
    this.logWarning(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Flow attribute value can't be empty string."
            .replace("%R1", key ?: "")
            .replace("%R2", flowName ?: "")
    )
}

/**
 * The 60-character limit is message text only; the length check happens elsewhere, if at all.
 */
internal fun InternalLogger.logAttributeValueTooLong(
    flowName: String?,
    key: String?,
) {
    this.logWarning(
        "Flow attribute \"%R1\" wasn't added to \"%R2\" as it was too long. Please limit attribute value names to 60 characters."
            .replace("%R1", key ?: "")
            .replace("%R2", flowName ?: "")
    )
}

internal fun InternalLogger.logMaxAttributesReached(
    flowName: String?,
    key: String?,
    maxAttributesPerTrace: Int,
) {
    // %R3 is filled from the limit argument, so 5 reads "you can add up to 5 attributes".
    this.logWarning(
        "Flow attribute \"%R1\" wasn't added to \"%R2\". Max allowed trace attributes reached. Please note that you can add up to %R3 attributes to the same flow"
            .replace("%R1", key ?: "")
            .replace("%R2", flowName ?: "")
            .replace("%R3", maxAttributesPerTrace.toString())
    )
}

/**
 * The 150-character limit named here is not enforced by this function.
 */
internal fun InternalLogger.logFlowTruncated(
    name: String,
) {
    this.logWarning(
        "Flow %R was truncated as it was too long. Please limit trace names to 150 characters. please refer to the docs (https://docs.instabug.com/docs/android-app-flows)"
            .replace("%R", name)
    )
}

internal fun InternalLogger.logDroppedFlowsCount(
    flowCount: Int,
) {
    // Logged as a debug line, unlike the user-facing warnings. Dropped counts are only logged when
    // above zero by the caller.
    this.logDebug(
        "Flows dropped count: %R"
            .replace("%R", flowCount.toString())
    )
}
