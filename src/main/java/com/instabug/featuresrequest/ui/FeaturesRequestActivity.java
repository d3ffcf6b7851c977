/*
 * Hosts the new-feature form in the content view. It offers a progress dialog that the user cannot
 * dismiss while the form sends, and a hook that closes the screen afterwards.
 */
package com.instabug.featuresrequest.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.instabug.featuresrequest.ui.newfeature.NewFeatureFragment;

/** The feature-request screen: the form for a new feature request. */
public class FeaturesRequestActivity extends FragmentActivity {
    @Nullable
    private Dialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the form, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new NewFeatureFragment())
                    .commit();
        }
    }

    public void showLoadingDialog() {
        // The dialog is built once and reused; it cannot be cancelled, so it stays until
        // hideLoadingDialog dismisses it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /** The request has reached the backend: the form closes. */
    public void onNewFeatureAdded() {
        finish();
    }
}
