/*
 * Handles each configuration response on its own. Parse errors are caught, reported and logged
 * under the IBG-CR tag, and a reset does nothing.
 */
package com.instabug.bganr

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.library.core.InstabugCore
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

/**
 * Parses the Background ANRs flag from the feature configurations response and
 * forwards it to [BgAnrSettingsSource].
 */
internal class BgAnrConfigHandler(
    private val provider: BgAnrSettingsSource
) : ConfigurationsListener {

    override fun onResponse(config: String?) {
        runCatching {
            config ?: return@runCatching
            val crashesJson = JSONObject(config).optJSONObject("crashes") ?: return@runCatching
            // Availability changes only when bg_anr is present, so a response lacking the key
            // keeps the stored value; a null config or a missing crashes object also leaves it
            // unchanged.
            if (crashesJson.has("bg_anr"))
                provider.isAvailable = crashesJson.optBoolean("bg_anr")
        }.onFailure { e ->
            val errorMsg =
                "Something went wrong while parsing BG ANRs configurations from features response".constructErrorMessage(e)
            InstabugCore.reportError(e, errorMsg)
            InstabugSDKLogger.e("IBG-CR", errorMsg, e)
        }
    }

    override fun onReset() = Unit
}
