package com.instabug.library;

import com.instabug.library.util.threading.PoolProvider;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Shows the SDK's screens one at a time, in the order they were asked for, on the main thread. */
public class PresentationManager {
    private static final PresentationManager INSTANCE = new PresentationManager();

    private final Queue<Runnable> presentations = new ConcurrentLinkedQueue<>();

    /** Read and written on the main thread only. */
    private boolean screenShowing;

    public static PresentationManager getInstance() {
        return INSTANCE;
    }

    public void show(Runnable presentation) {
        presentations.add(presentation);
        // Posting instead of running here keeps every presentation on the main thread and in queue
        // order.
        PoolProvider.postMainThreadTask(this::showNext);
    }

    /**
     * Set on the main thread when a presentation opens a screen that the next ones wait for, and
     * cleared when that screen closes, which starts the next one.
     */
    public void setScreenShowing(boolean screenShowing) {
        this.screenShowing = screenShowing;
        if (!screenShowing) {
            PoolProvider.postMainThreadTask(this::showNext);
        }
    }

    private void showNext() {
        Runnable presentation;
        // Stops as soon as a presentation opens a screen; the rest wait until
        // setScreenShowing(false) posts another pass.
        while (!screenShowing && (presentation = presentations.poll()) != null) {
            presentation.run();
        }
    }
}
