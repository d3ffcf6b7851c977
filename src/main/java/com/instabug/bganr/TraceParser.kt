/*
 * Turns a trace stream into rendered threads plus an integer. It reads the lines, drops those
 * TraceLineFilter matches, maps each remaining line and feeds the result to a TraceBuilder bounded
 * by frame limits.
 */
package com.instabug.bganr

import com.instabug.commons.di.CommonsLocator
import org.json.JSONException
import java.io.InputStream

internal class TraceParser {
    /**
     * Uses the threading limits provider's default total and per-thread frame caps.
     */
    @Throws(JSONException::class)
    fun parseTrace(
        traceStream: InputStream,
        message: String,
        exception: String
    ) = parseTraceLimited(
        traceStream = traceStream,
        message = message,
        exception = exception,
    )

    @Throws(JSONException::class)
    fun parseTraceLimited(
        traceStream: InputStream,
        message: String,
        exception: String,
        maxFrames: Int = CommonsLocator.getThreadingLimitsProvider().provideMaxFrames(),
        maxFramesPerThread: Int = CommonsLocator.getThreadingLimitsProvider().provideMaxFramesPerThread(),
    ): Pair<RenderedThreads, Int> {
        // The builder holds both caps along with the message and exception text that were passed
        // in.
        val builder = TraceBuilder(
            maxFrames = maxFrames,
            maxFramesPerThread = maxFramesPerThread,
            message = message,
            exception = exception,
        )
        // The sequence is lazy: the stream is read only as forEach pulls lines, and the builder
        // receives them in stream order.
        TraceReader()
            .traceLines(traceStream) // raw lines of the trace
            .filterNot(TraceLineFilter()) // skipping redundant/noise lines
            .map(TraceFrameMapper()) // render or transform each line
            .forEach(builder::add)
        return builder.build()
    }
}
