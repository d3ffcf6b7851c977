/*
 * These operations take a flow name or session id but never a launch id, so the launch is fixed
 * inside the implementation. All but getSessionFlows, clear and deleteFlows have nullable results.
 * A caller can thus tell that app flows are off apart from a false, zero or empty outcome.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlow

/** App flow operations of the current launch; null results mean app flows are off. */
interface AppFlowHandler {
    fun clear()
    fun getAttributesCount(name: String): Int?
    fun refreshActiveFlows(endReason: Int, inBackground: Boolean? = null): Boolean?
    fun filterReady(sessionIds: List<String>): List<String>?
    fun startFlow(name: String, startTimestamp: Long, startTimeMicro: Long, inBackground: Boolean): Boolean?
    fun getSessionFlows(sessionId: String): List<AppFlow>
    fun markActiveFlowsInBackground(inBackground: Boolean): Boolean?
    fun endFlow(name: String, endTimeMicro: Long): Boolean?
    fun updateAttribute(flowName: String, key: String, value: String): Boolean?
    fun handleBackgroundDuration(startTime: Long, endTime: Long, endReason: Int): Boolean?
    fun updateSessionId(currentSessionId: String, previousSessionId: String?): Boolean?
    fun endFlowIfExists(name: String, endReason: Int): Boolean?
    fun addAttribute(flowName: String, key: String, value: String): Boolean?
    fun removeAttribute(attributeName: String, flowName: String): Boolean?
    fun handleNewSession(sessionId: String): Int?
    fun deleteFlows()
}
