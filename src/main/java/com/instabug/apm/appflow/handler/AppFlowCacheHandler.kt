/*
 * Declares the database operations on stored app flows and their attributes. Flows are addressed
 * by name within one app launch, or by session id. All but clear, getAppFlows and
 * getUnreadyCoreSessionIds give a number: a Long for the two inserts and an Int for the rest.
 * Trimming takes the session and a maximum flow count.
 */
package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.appflow.model.AppFlowInsertionModel

/** The stored app flows and their attributes. */
interface AppFlowCacheHandler {
    fun addAppFlowAttribute(name: String, key: String, value: String, appLaunchId: String): Long
    fun getAttributeCount(name: String, appLaunchId: String): Int
    fun clear()
    fun insertAppFlow(insertionModel: AppFlowInsertionModel): Long
    fun endAppFlowWithEndTime(name: String, endTimeMicro: Long, appLaunchId: String): Int
    fun countFlowsInSession(sessionId: String): Int
    fun trimOtherSessionFlows(sessionId: String, maxFlows: Int): Int
    fun endAbandonedFlows(appLaunchId: String, endReason: Int): Int
    fun trimSessionFlows(sessionId: String, maxFlows: Int): Int
    fun endAppFlowWithReason(name: String, endReason: Int, appLaunchId: String): Int
    fun setCoreSessionId(coreSessionId: String, appLaunchId: String): Int
    fun dropDanglingFlows(appLaunchId: String): Int
    fun removeAppFlowAttribute(name: String, key: String, appLaunchId: String): Int
    fun updateAppFlowAttribute(name: String, key: String, value: String, appLaunchId: String): Int
    fun migrateAppFlows(newSessionId: String, appLaunchId: String): Int
    fun getAppFlows(sessionId: String): List<AppFlow>
    fun setActiveFlowsEndReason(endReason: Int, inBackground: Boolean?, appLaunchId: String): Int
    fun setActiveFlowsBackground(inBackground: Boolean, appLaunchId: String): Int
    fun getUnreadyCoreSessionIds(sessionIds: List<String>, launchId: String): List<String>
}
