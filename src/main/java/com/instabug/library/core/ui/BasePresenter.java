package com.instabug.library.core.ui;

import java.lang.ref.WeakReference;

/** A presenter that holds its view weakly, so a closed screen is not kept alive by it. */
public class BasePresenter<V extends BaseContract.View> {
    /**
     * get() gives null once the view is collected, so check it before each use.
     */
    protected final WeakReference<V> view;

    public BasePresenter(V view) {
        this.view = new WeakReference<>(view);
    }
}
