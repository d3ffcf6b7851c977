/*
 * Lazily yields a trace stream's UTF-8 lines: it drops the leading lines matched by
 * SkipHeaderPredicate, stops at the first line StopAtEndPredicate rejects, removes the lines
 * BlankLinePredicate matches, and passes each kept line to the reader's line handler before
 * emitting it.
 */
package com.instabug.bganr

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

internal fun TraceReader.traceLines(stream: InputStream) = sequence {
    BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
        .useLines {
            it.dropWhile(SkipHeaderPredicate())
                .takeWhile(StopAtEndPredicate())
                .filterNot(BlankLinePredicate())
                .onEach(LineHandler(createLineHandler()))
                .forEach { line ->
                    emitLine(line)
                }
        }
}
