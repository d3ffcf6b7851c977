package com.instabug.bganr

/**
 * Reads the lines of an ANR trace: the threads' part of the dump, between the process's header
 * and its end marker, counting the lines it hands on.
 */
internal class TraceReader {
    var linesRead = 0
        private set

    /**
     * Every handler made here adds to this reader's single count, which never resets.
     */
    fun createLineHandler(): () -> Unit = { linesRead++ }

    suspend fun SequenceScope<String>.emitLine(line: String) = yield(line)
}

/** Runs the reader's handler for each line. */
internal class LineHandler(private val handler: () -> Unit) : (String) -> Unit {
    override fun invoke(line: String) = handler()
}

/** True for the dump's header lines, before its first thread ("name" prio=... tid=...). */
internal class SkipHeaderPredicate : (String) -> Boolean {
    /**
     * Every thread header opens with a quote, so the first quoted line ends the header.
     */
    override fun invoke(line: String) = !line.startsWith("\"")
}

/** True until the end marker of the process's dump ("----- end <pid> -----"). */
internal class StopAtEndPredicate : (String) -> Boolean {
    override fun invoke(line: String) = !line.startsWith("----- end")
}

internal class BlankLinePredicate : (String) -> Boolean {
    /**
     * True for empty lines and for lines of whitespace only.
     */
    override fun invoke(line: String) = line.isBlank()
}
