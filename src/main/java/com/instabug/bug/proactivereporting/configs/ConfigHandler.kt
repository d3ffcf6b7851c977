package com.instabug.bug.proactivereporting.configs

import org.json.JSONObject

/** Takes a part of the features response. */
interface ConfigHandler {
    /**
     * Because json is nullable, each handler chooses what a missing part means.
     */
    fun handle(json: JSONObject?)
}
