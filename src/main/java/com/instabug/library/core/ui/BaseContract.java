package com.instabug.library.core.ui;

/** The two sides of an SDK screen: the view that shows it and the presenter that drives it. */
public interface BaseContract {
    /**
     * Empty markers; BasePresenter's view type must implement View.
     */
    interface View {
    }

    interface Presenter {
    }
}
