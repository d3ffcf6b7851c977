/*
 * Drives the new-feature form. On creation it either prefills the last entered email and name,
 * read on a background thread, or hides those fields when user identification is off. submit
 * validates the title and, when needed, the email through the view. sendFeatureRequest then stores
 * the typed credentials, builds the request and syncs it through the feature request service. Sync
 * results are posted back to the main thread, where the view is looked up again.
 */
package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.network.service.FeatureRequestService;
import com.instabug.featuresrequest.settings.FeaturesRequestSettings;
import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.user.UserManagerWrapper;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

public class NewFeaturePresenter extends BasePresenter implements BaseContract.Presenter {
    /**
     * Written on the IO thread in readEnteredCredentials and read on the main thread by the email
     * watcher, hence volatile. It is null until the background read finishes.
     */
    private volatile String enteredEmail = null;
    private final FeaturesRequestSettings settings = FeaturesRequestSettings.getInstance();

    /** The view while the screen is there, null once it has gone: the view is held weakly. */
    private NewFeatureView featureView() {
        return (NewFeatureView) view.get();
    }

    /**
     * With identification on, credentials load asynchronously. Otherwise the name and email fields
     * are hidden synchronously, so the view's widgets must already exist.
     */
    public NewFeaturePresenter(NewFeatureView view) {
        super(view);
        if (this.settings.isUserIdentificationEnabled()) {
            loadEnteredCredentials();
        } else {
            hideAuthFields();
        }
    }

    private void loadEnteredCredentials() {
        PoolProvider.postIOTask(this::readEnteredCredentials);
    }

    /**
     * Stores the email before posting, so the fragment's email watcher treats the prefilled text
     * as unchanged.
     */
    private void readEnteredCredentials() {
        final String lastEnteredEmail = InstabugCore.getEnteredEmail();
        this.enteredEmail = lastEnteredEmail;
        final String lastEnteredUserName = getEnteredUsername();
        PoolProvider.postMainThreadTask(() -> showEnteredCredentials(lastEnteredEmail, lastEnteredUserName));
    }

    private void showEnteredCredentials(String lastEnteredEmail, String lastEnteredUserName) {
        NewFeatureView newFeatureView = featureView();
        if (newFeatureView != null) {
            // Null values leave the fields as they are.
            if (lastEnteredEmail != null) {
                newFeatureView.setEmail(lastEnteredEmail);
            }
            if (lastEnteredUserName != null) {
                newFeatureView.setName(lastEnteredUserName);
            }
        }
    }

    /**
     * The request's identity comes from the user manager, not from the typed fields, and is empty
     * when identification is off.
     */
    private String getUserEmail() {
        if (this.settings.isUserIdentificationEnabled()) {
            return UserManagerWrapper.getUserEmail();
        }
        return "";
    }

    private String getUserName() {
        if (this.settings.isUserIdentificationEnabled()) {
            return UserManagerWrapper.getUserName();
        }
        return "";
    }

    private void hideAuthFields() {
        NewFeatureView newFeatureView = featureView();
        if (newFeatureView != null) {
            newFeatureView.hideEmailInput();
            newFeatureView.hideNameInput();
        }
    }

    // True when the email is required or the user has typed one, so it must be validated before sending.
    private boolean shouldValidateEmail() {
        if (!this.settings.isEmailRequired()) {
            NewFeatureView newFeatureView = featureView();
            if (newFeatureView == null || newFeatureView.getEmail().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to a direct read while the background load has not finished.
     */
    public String getEnteredEmail() {
        if (this.enteredEmail != null) {
            return this.enteredEmail;
        }
        return InstabugCore.getEnteredEmail();
    }

    public String getEnteredUsername() {
        return InstabugCore.getEnteredUsername();
    }

    public void updateEmailRequirement() {
        NewFeatureView newFeatureView = featureView();
        if (newFeatureView != null) {
            newFeatureView.setEmailRequired(FeaturesRequestSettings.getInstance().isEmailRequired());
        }
    }

    /**
     * The title must pass first. With identification off, or an optional email left empty, the
     * request goes out without email checks, and otherwise only with a valid email. For example,
     * with identification on, email optional and email "x", shouldValidateEmail is true,
     * getValidEmail gives null, and nothing is sent.
     */
    public void submit() {
        NewFeatureView newFeatureView = featureView();
        if (newFeatureView == null || newFeatureView.getValidTitle() == null) {
            return;
        }
        if (!this.settings.isUserIdentificationEnabled() || !shouldValidateEmail()) {
            sendFeatureRequest();
        } else if (newFeatureView.getValidEmail() != null) {
            sendFeatureRequest();
        }
    }

    private void sendFeatureRequest() {
        NewFeatureView featureView = featureView();
        if (featureView == null) {
            return;
        }
        if (this.settings.isUserIdentificationEnabled()) {
            // Typed values are saved so the next form is prefilled with them.
            InstabugCore.setEnteredEmail(featureView.getEmail());
            InstabugCore.setEnteredUsername(featureView.getName());
        }
        featureView.showProgress();
        final FeatureRequest featureRequest = new FeatureRequest(getUserName(), getUserEmail(), InstabugCore.getPushNotificationToken());
        // getValidTitle runs again here. The title already passed in submit, so this normally
        // returns the text, with "" as a guard.
        featureRequest.setTitle(featureView.getValidTitle() == null ? "" : featureView.getValidTitle());
        featureRequest.setDescription(featureView.getDescription());
        // Without an application context, progress is hidden and nothing is sent.
        if (Instabug.getApplicationContext() == null) {
            featureView.hideProgress();
            return;
        }
        FeatureRequestService.getInstance().sync(featureRequest, new Request.Callbacks<Boolean, Throwable>() {
            @Override
            public void onSucceeded(Boolean result) {
                handleSuccess(result);
            }

            @Override
            public void onFailed(Throwable throwable) {
                handleError(throwable);
            }

            // Offline and failed sends both end in the same error message.
            @Override
            public void onDisconnected() {
                InstabugSDKLogger.e("IBG-FR", "Something went wrong while sending featureRequest: " + featureRequest + " Device is offline");
                showError();
            }

            public void handleError(Throwable error) {
                InstabugSDKLogger.e("IBG-FR", "Something went wrong while sending featureRequest: " + featureRequest, error);
                showError();
            }

            private void showError() {
                // View updates run on the main thread, and the view is fetched inside the task in
                // case the screen has gone.
                PoolProvider.postMainThreadTask(() -> {
                    NewFeatureView featureView = featureView();
                    if (featureView == null) {
                        return;
                    }
                    featureView.hideProgress();
                    featureView.showErrorMessage(R.string.feature_request_str_add_comment_error);
                });
            }

            // Any onSucceeded call counts as success, whatever its Boolean value.
            public void handleSuccess(Boolean result) {
                InstabugSDKLogger.d("IBG-FR", "featureRequest synced successfully");
                PoolProvider.postMainThreadTask(new Runnable() {
                    @Override
                    public void run() {
                        NewFeatureView featureView = featureView();
                        if (featureView == null) {
                            return;
                        }
                        featureView.hideProgress();
                        featureView.showSuccess();
                    }
                });
            }
        });
    }
}
