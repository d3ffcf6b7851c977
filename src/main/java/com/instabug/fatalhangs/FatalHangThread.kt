package com.instabug.fatalhangs

import android.os.Handler
import android.os.Looper
import com.instabug.fatalhangs.configuration.FatalHangsConfig
import com.instabug.fatalhangs.model.FatalHang
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Watches the main thread: it posts a tick to it and, when the tick has not run within the
 * threshold, hands a fatal hang with the main thread's stack to [onHang], then waits for the main
 * thread to run again. Interrupting the thread stops it.
 */
internal class FatalHangThread(
    private val config: FatalHangsConfig,
    private val onHang: (FatalHang) -> Unit
) : Thread("IBG-fatal-hangs") {
    /**
     * The tick runs only when the main thread takes its next message.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // Daemon, so the watcher alone does not keep the process alive.
        isDaemon = true
    }

    override fun run() {
        try {
            // An interrupt during sleep or await throws, which also ends the loop.
            while (!isInterrupted) {
                // A new latch each round, so a late tick from an earlier round cannot count down
                // this one.
                val tick = CountDownLatch(1)
                mainHandler.post { tick.countDown() }
                // The threshold is read each round, so a new value takes effect at the next check.
                if (tick.await(config.sensitivity, TimeUnit.MILLISECONDS)) {
                    sleep(CHECK_INTERVAL_MILLIS)
                } else {
                    // The stack is taken while the main thread is still blocked, so it shows where
                    // it is stuck.
                    onHang(hangOf(Looper.getMainLooper().thread))
                    // Waits for the blocked tick, so one hang is reported once, however long it
                    // lasts.
                    tick.await()
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun hangOf(mainThread: Thread): FatalHang {
        val report = JSONObject()
            .put("threshold", config.sensitivity)
            .put("main_thread", JSONObject()
                .put("name", mainThread.name)
                .put("stack_trace", mainThread.stackTrace.joinToString("\n")))
        return FatalHang(UUID.randomUUID().toString(), report.toString())
    }

    private companion object {
        const val CHECK_INTERVAL_MILLIS = 500L
    }
}
