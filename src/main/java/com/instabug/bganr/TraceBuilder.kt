package com.instabug.bganr

import org.json.JSONArray
import org.json.JSONObject

/** One line of a thread dump: a thread's header or one of its frames. */
internal sealed class TraceItem {
    class ThreadHeader(val name: String, val state: String) : TraceItem()
    class Frame(val text: String) : TraceItem()
}

/** The threads of a trace, and the ANR's error: the main thread's frames, with its message and exception. */
internal class RenderedThreads(val threads: JSONArray, val error: JSONObject)

/** True for the lines that tell nothing of the stacks: the threads' properties ("| ..."). */
internal class TraceLineFilter : (String) -> Boolean {
    /**
     * trimStart lets indented property lines match, as well as those that open at the line start.
     */
    override fun invoke(line: String) = line.trimStart().startsWith("|")
}

/** Reads a thread header ("name" [daemon] prio=5 tid=1 Blocked) or a frame ("at ...", "native: ...", "- locked ..."). */
internal class TraceFrameMapper : (String) -> TraceItem {
    override fun invoke(line: String): TraceItem =
        if (line.startsWith("\"")) {
            // For example, "main" prio=5 tid=1 Blocked gives the name main and the state Blocked.
            // A name with no closing quote keeps the rest of the line.
            TraceItem.ThreadHeader(line.substring(1).substringBefore('"'), line.substringAfterLast(' '))
        } else {
            TraceItem.Frame(line.trim())
        }
}

/**
 * Groups the frames under their threads, keeping at most [maxFrames] frames in all and
 * [maxFramesPerThread] in each thread; [build] gives the threads with the number of frames dropped.
 */
internal class TraceBuilder(
    private val maxFrames: Int,
    private val maxFramesPerThread: Int,
    private val message: String,
    private val exception: String,
) {
    private class Thread(val header: TraceItem.ThreadHeader, val frames: MutableList<String> = mutableListOf())

    private val threads = mutableListOf<Thread>()
    private var framesKept = 0
    private var framesDropped = 0

    fun add(item: TraceItem) {
        when (item) {
            is TraceItem.ThreadHeader -> threads.add(Thread(item))
            is TraceItem.Frame -> {
                // A frame before any header has no thread to join, so it is neither kept nor
                // counted as dropped.
                val thread = threads.lastOrNull() ?: return
                // Both caps apply. With maxFrames 3 and maxFramesPerThread 2, frames a, b, c of
                // one thread keep a and b and drop c; a later thread can still keep one more.
                if (framesKept < maxFrames && thread.frames.size < maxFramesPerThread) {
                    thread.frames.add(item.text)
                    framesKept++
                } else {
                    framesDropped++
                }
            }
        }
    }

    fun build(): Pair<RenderedThreads, Int> {
        val rendered = JSONArray()
        threads.forEach { thread ->
            rendered.put(
                JSONObject()
                    .put("threadName", thread.header.name)
                    .put("threadState", thread.header.state)
                    .put("isMain", thread.isMain())
                    .put("stackTrace", thread.frames.joinToString("\n"))
            )
        }
        val error = JSONObject()
            .put("message", message)
            .put("exception", exception)
            .put("stackTrace", threads.firstOrNull { it.isMain() }?.frames?.joinToString("\n"))
        return RenderedThreads(rendered, error) to framesDropped
    }

    /**
     * Only the exact name main counts, so case or suffix differences do not match.
     */
    private fun Thread.isMain() = header.name == "main"
}
