/*
 * Wraps the platform AlertDialog.Builder so SDK code can set a message and two labelled buttons,
 * then show the dialog over an activity. Each setter passes straight through and returns this
 * Builder for chaining.
 */
package com.instabug.library.ui.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The SDK's yes/no dialogs. */
public final class InstabugAlertDialog {
    /**
     * Private, since the outer class only holds Builder.
     */
    private InstabugAlertDialog() {
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Builds and shows in one step, and returns the dialog so the caller can dismiss it later.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
