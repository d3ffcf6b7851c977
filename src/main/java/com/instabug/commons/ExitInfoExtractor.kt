package com.instabug.commons

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/** The exits of the app's processes that the platform recorded from a session's start on. */
internal interface ExitInfoExtractorApi {
    fun extract(ctx: Context, sessionStartTime: Long): ExitInfos
}

/** The exits found, oldest first. */
internal class ExitInfos(val infoList: List<ReasonProvider>)

@RequiresApi(Build.VERSION_CODES.R)
internal class ExitInfoExtractor : ExitInfoExtractorApi {
    override fun extract(ctx: Context, sessionStartTime: Long) = ExitInfos(
        ctx.getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(null, 0, 0).orEmpty()
            .filter { it.timestamp >= sessionStartTime }
            .sortedBy(ApplicationExitInfo::getTimestamp)
            .map(::ReasonProvider)
    )
}

@RequiresApi(Build.VERSION_CODES.R)
fun ReasonProvider.isAnr() = internalReason.reason == ApplicationExitInfo.REASON_ANR

/** The process was not in the foreground when it exited. */
@RequiresApi(Build.VERSION_CODES.R)
fun ReasonProvider.isBackground() = internalReason.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND

/** Whether the exit is the incident that [matcher] looks for. */
@RequiresApi(Build.VERSION_CODES.R)
fun ReasonProvider.matchesIncident(matcher: (ApplicationExitInfo) -> Boolean) = matcher(internalReason)
