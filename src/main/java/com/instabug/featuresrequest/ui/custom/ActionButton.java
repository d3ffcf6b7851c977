package com.instabug.featuresrequest.ui.custom;

/** An action in a feature-request screen's bar: an icon, or a word on a button. */
public class ActionButton {
    public enum ButtonType {
        TEXT, ICON
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * For a TEXT action this is the button's background, not an icon.
     */
    final int iconRes;
    /**
     * Also the action's key: the bar tags its view with it, so each title must be unique within a
     * bar.
     */
    final int titleRes;
    final ActionListener listener;
    final ButtonType type;

    public ActionButton(int iconRes, int titleRes, ActionListener listener, ButtonType type) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.listener = listener;
        this.type = type;
    }
}
