package com.instabug.bug.invocation.invoker

import com.instabug.bug.invocation.InvocationManager

/** Opens the SDK when the user takes a screenshot. */
interface ScreenshotInvoker

/** The screenshot invocation as the invocation manager has it. */
class ScreenshotInvokerSource(val invocationManager: InvocationManager)

/**
 * Keeps the source, but adds no members to those of ScreenshotInvoker.
 */
class ScreenshotInvokerWrapper(val source: ScreenshotInvokerSource) : ScreenshotInvoker
