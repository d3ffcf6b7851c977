package com.instabug.library;

import com.instabug.library.util.threading.PoolProvider;

/** Shows the SDK's screens one at a time, in the order they were asked for, on the main thread. */
public class PresentationManager {
    private static final PresentationManager INSTANCE = new PresentationManager();

    public static PresentationManager getInstance() {
        return INSTANCE;
    }

    public void show(Runnable presentation) {
        PoolProvider.postMainThreadTask(presentation);
    }
}
