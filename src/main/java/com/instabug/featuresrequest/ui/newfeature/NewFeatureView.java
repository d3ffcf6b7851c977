/*
 * Contract the presenter uses to read and validate form fields, show or hide the email and name
 * inputs and progress, and report results. The getValid methods return null on invalid input.
 */
package com.instabug.featuresrequest.ui.newfeature;

import com.instabug.library.core.ui.BaseContract;

interface NewFeatureView extends BaseContract.View {
    String getDescription();

    String getEmail();

    String getName();

    String getValidEmail();

    String getValidTitle();

    void hideEmailInput();

    void hideNameInput();

    void hideProgress();

    void setEmail(String enteredEmail);

    void setEmailRequired(boolean required);

    void setName(String enteredUserName);

    void showErrorMessage(int resId);

    void showProgress();

    void showSuccess();
}
