/*
 * Builds the form for proposing a new feature: title, description, name and email inputs, each
 * paired with a separate underline view that is restyled on focus and on validation errors.
 * initViews finds the views, creates the presenter and wires the listeners. Text watchers on the
 * title and email turn the submit action on and off as those fields change. The presenter calls
 * back through the view methods to prefill or hide fields, validate values, show progress and
 * report results. The close button asks for confirmation when some field holds text.
 */
package com.instabug.featuresrequest.ui.newfeature;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.instabug.featuresrequest.R;
import com.instabug.featuresrequest.settings.FeaturesRequestSettings;
import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.featuresrequest.ui.custom.ActionButton;
import com.instabug.featuresrequest.ui.custom.FeatureSnackbar;
import com.instabug.featuresrequest.ui.custom.FeaturesRequestBaseFragment;
import com.instabug.featuresrequest.utils.EdgeToEdgeUtils;
import com.instabug.featuresrequest.utils.ViewColorUtils;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.ui.custom.InstabugAlertDialog;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.util.KeyboardUtils;
import com.instabug.library.util.LocaleHelper;
import com.instabug.library.util.PlaceHolderUtils;
import com.instabug.library.util.SimpleTextWatcher;
import com.instabug.library.view.ViewUtils;

/**
 * Every widget field stays null until initViews runs, and stays null if the layout lacks its id,
 * so each method checks the fields it uses before touching them.
 */
public class NewFeatureFragment extends FeaturesRequestBaseFragment implements NewFeatureView, View.OnClickListener {
    /**
     * Hint text under the email field, hidden together with the email input when user
     * identification is off.
     */
    private TextView bottomHint;
    private TextInputEditText descriptionInput;
    private TextInputLayout descriptionLayout;
    private View descriptionUnderline;
    private TextInputEditText emailInput;
    private TextInputLayout emailLayout;
    private View emailUnderline;
    private TextInputEditText nameInput;
    private TextInputLayout nameLayout;
    private View nameUnderline;
    /**
     * Anchor for the added-feature snackbar and target of the edge-to-edge insets.
     */
    private RelativeLayout rootLayout;
    /**
     * View of the primary action, looked up by its label string. It is null until initViews finds
     * it, so setSubmitEnabled does nothing before then.
     */
    private TextView submitButton;
    private TextInputEditText titleInput;
    private TextInputLayout titleLayout;
    private View titleUnderline;

    /**
     * Attaches focus listeners to all four inputs and text watchers to the title and email. It
     * must run after initViews has assigned the fields, because it copies them into locals and
     * skips any that are null.
     */
    private void setupListeners() {
        // The anonymous watchers below capture these locals, and the title watcher reads the email
        // local so it can recheck the email whenever the title changes.
        final TextInputEditText titleEditText = this.titleInput;
        final TextInputEditText emailEditText = this.emailInput;
        if (titleEditText != null) {
            titleEditText.setOnFocusChangeListener(this::onTitleFocusChanged);
            titleEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    if (titleEditText != null) {
                        boolean emailValid = true;
                        // A blank or whitespace-only title shows the required error and disables
                        // submit. For example, typing "  " trims to empty, so submit turns off.
                        if (titleEditText.getText() != null && titleEditText.getText().toString().trim().isEmpty()) {
                            NewFeatureFragment.this.setFieldError(true, NewFeatureFragment.this.titleLayout, NewFeatureFragment.this.titleUnderline, NewFeatureFragment.this.getLocalizedString(R.string.feature_requests_new_err_msg_required));
                            NewFeatureFragment.this.setSubmitEnabled(false);
                        } else {
                            NewFeatureFragment.this.setFieldError(false, NewFeatureFragment.this.titleLayout, NewFeatureFragment.this.titleUnderline, NewFeatureFragment.this.getLocalizedString(R.string.feature_requests_new_err_msg_required));
                            // With a non-blank title, submit also depends on the email when email
                            // is both required and shown (identification enabled). For example,
                            // title "Dark mode" with email "a@b" fails the pattern, so submit
                            // stays off. If the email view is missing, the button is left as it
                            // was.
                            if (FeaturesRequestSettings.getInstance().isEmailRequired() && FeaturesRequestSettings.getInstance().isUserIdentificationEnabled()) {
                                if (emailEditText != null) {
                                    if (emailEditText.getText() == null || emailEditText.getText().toString().trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                                        emailValid = false;
                                    }
                                    NewFeatureFragment.this.setSubmitEnabled(emailValid);
                                }
                            } else {
                                NewFeatureFragment.this.setSubmitEnabled(true);
                            }
                        }
                    }
                    NewFeatureFragment.this.titleInput = titleEditText;
                }
            });
        }
        View descriptionView = this.descriptionInput;
        if (descriptionView != null) {
            descriptionView.setOnFocusChangeListener(this::onDescriptionFocusChanged);
        }
        View nameView = this.nameInput;
        if (nameView != null) {
            // The name field has no validation, so its focus styling ignores error state and only
            // switches underline thickness and colour.
            nameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (NewFeatureFragment.this.getContext() == null) {
                        return;
                    }
                    if (NewFeatureFragment.this.nameUnderline != null) {
                        if (hasFocus) {
                            // The underline thickens to 2dp in the primary colour while focused
                            // and returns to 1dp in the theme underline colour when focus leaves.
                            // requestLayout makes the changed height take effect.
                            NewFeatureFragment.this.nameUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(NewFeatureFragment.this.getContext(), 2.0f);
                            NewFeatureFragment.this.nameUnderline.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
                        } else {
                            NewFeatureFragment.this.nameUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(NewFeatureFragment.this.getContext(), 1.0f);
                            NewFeatureFragment.this.nameUnderline.setBackgroundColor(AttrResolver.getColor(NewFeatureFragment.this.getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                        }
                        NewFeatureFragment.this.nameUnderline.requestLayout();
                    }
                }
            });
        }
        if (emailEditText != null) {
            emailEditText.setOnFocusChangeListener(this::onEmailFocusChanged);
            emailEditText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher can fire before initViews assigns the presenter, and it does
                    // nothing until then.
                    if (NewFeatureFragment.this.presenter == null) {
                        return;
                    }
                    // This is skipped when the text equals the stored entered email, so prefilling
                    // the saved email does not toggle submit. Otherwise getValidEmail checks the
                    // address and also shows or clears the field error. A valid email enables
                    // submit only if the title is non-blank, and an invalid one disables it.
                    if (FeaturesRequestSettings.getInstance().isEmailRequired() && !s.toString().equals(((NewFeaturePresenter) NewFeatureFragment.this.presenter).getEnteredEmail())) {
                        if (NewFeatureFragment.this.getValidEmail() != null) {
                            if (titleEditText != null && titleEditText.getText() != null && !titleEditText.getText().toString().trim().isEmpty()) {
                                NewFeatureFragment.this.setSubmitEnabled(true);
                            }
                        } else {
                            NewFeatureFragment.this.setSubmitEnabled(false);
                        }
                    }
                    // The bottom hint is shown only while the email field is empty.
                    if (NewFeatureFragment.this.bottomHint != null) {
                        if (!TextUtils.isEmpty(s.toString())) {
                            NewFeatureFragment.this.bottomHint.setVisibility(View.GONE);
                        } else {
                            NewFeatureFragment.this.bottomHint.setVisibility(View.VISIBLE);
                        }
                    }
                    NewFeatureFragment.this.emailInput = emailEditText;
                }
            });
        }
    }

    /**
     * Decides whether closing needs confirmation. Text is not trimmed, so a single space in any
     * field counts as input. If any of the four inputs is missing, it reports no input and the
     * screen closes directly.
     */
    private boolean hasAnyInput() {
        TextInputEditText titleEditText = this.titleInput;
        TextInputEditText descriptionEditText = this.descriptionInput;
        TextInputEditText nameEditText = this.nameInput;
        TextInputEditText emailEditText = this.emailInput;
        if (titleEditText == null || descriptionEditText == null || nameEditText == null || emailEditText == null) {
            return false;
        }
        return (titleEditText.getText() != null && !this.titleInput.getText().toString().isEmpty()) || (descriptionEditText.getText() != null && !descriptionEditText.getText().toString().isEmpty()) || ((nameEditText.getText() != null && !nameEditText.getText().toString().isEmpty()) || (emailEditText.getText() != null && !emailEditText.getText().toString().isEmpty()));
    }

    /**
     * Queued on the root view so the snackbar is built after initViews returns. It does nothing
     * when the root view is absent.
     */
    private void showAddedToast() {
        View view = this.rootView;
        if (view == null) {
            return;
        }
        view.post(this::showToast);
    }

    /**
     * Progress is drawn by the host activity, which must be a FeaturesRequestActivity for the
     * casts here and in hideProgress and showSuccess to succeed.
     */
    @Override
    public void showProgress() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).showLoadingDialog();
        }
    }

    @Override
    public void hideProgress() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).hideLoadingDialog();
        }
    }

    /**
     * Adds the text-style submit action. Its label is also the key that findActionView uses in
     * initViews to get submitButton, and tapping it hands validation and sending to the presenter.
     */
    @Override
    protected void addPrimaryAction() {
        this.actionButtons.add(new ActionButton(R.drawable.ibg_fr_shape_add_feat_button, R.string.feature_requests_new_positive_button, new ActionButton.ActionListener() {
            @Override
            public void onAction() {
                if (NewFeatureFragment.this.presenter != null) {
                    ((NewFeaturePresenter) NewFeatureFragment.this.presenter).submit();
                }
            }
        }, ActionButton.ButtonType.TEXT));
    }

    /**
     * The presenter calls this on the main thread after a failed or offline send.
     */
    @Override
    public void showErrorMessage(int messageId) {
        if (getContext() != null) {
            Toast.makeText(getContext(), getLocalizedString(messageId), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an empty string rather than null when the field or its text is missing, so the
     * request always gets a description value.
     */
    @Override
    public String getDescription() {
        TextInputEditText descriptionEditText = this.descriptionInput;
        if (descriptionEditText != null) {
            return descriptionEditText.getText() == null ? "" : this.descriptionInput.getText().toString();
        }
        return "";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.ib_fr_new_feature_fragment;
    }

    @Override
    protected String getTitleText() {
        return getLocalizedString(R.string.feature_requests_new_appbar_title);
    }

    @Override
    protected ActionButton createCloseButton() {
        return new ActionButton(R.drawable.ibg_core_ic_close, R.string.close, new ActionButton.ActionListener() {
            @Override
            public void onAction() {
                NewFeatureFragment.this.onCloseClicked();
            }
        }, ActionButton.ButtonType.ICON);
    }

    /**
     * Close button handler: when any field holds typed text it asks for confirmation, otherwise it
     * goes back at once.
     */
    public void onCloseClicked() {
        if (hasAnyInput()) {
            showCloseDialog();
        } else if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Yes dismisses the dialog and goes back, while No only dismisses it and keeps the typed text.
     */
    public void showCloseDialog() {
        final Activity activity = getActivity();
        if (activity != null) {
            new InstabugAlertDialog.Builder(activity).setMessage(getLocalizedString(R.string.feature_request_close_dialog_message)).setPositiveButton(getLocalizedString(R.string.instabug_alert_dialog_yes), (dialog, which) -> {
                dialog.dismiss();
                activity.onBackPressed();
            }).setNegativeButton(getLocalizedString(R.string.instabug_alert_dialog_no), (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * The presenter calls this, together with hideEmailInput, when user identification is off.
     */
    @Override
    public void hideNameInput() {
        View layoutView = this.nameLayout;
        if (layoutView != null) {
            layoutView.setVisibility(View.GONE);
        }
        View underlineView = this.nameUnderline;
        if (underlineView != null) {
            underlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands control to the host activity after the presenter reports a successful sync.
     */
    @Override
    public void showSuccess() {
        if (getActivity() != null) {
            ((FeaturesRequestActivity) getActivity()).onNewFeatureAdded();
        }
    }

    /**
     * Returns the title as typed, untrimmed, when it has non-whitespace content, clearing any
     * error. Otherwise it shows the required error, focuses the field and returns null, so every
     * call restyles the field. It returns null with no styling when the title input or underline
     * is missing.
     */
    @Override
    public String getValidTitle() {
        TextInputEditText titleEditText = this.titleInput;
        if (titleEditText != null && this.titleUnderline != null) {
            if (titleEditText.getText() != null && !this.titleInput.getText().toString().trim().isEmpty()) {
                setFieldError(false, this.titleLayout, this.titleUnderline, null);
                return this.titleInput.getText().toString();
            }
            setFieldError(true, this.titleLayout, this.titleUnderline, getLocalizedString(R.string.feature_requests_new_err_msg_required));
            this.titleInput.requestFocus();
        }
        return null;
    }

    /**
     * Also hides the bottom hint, which belongs to the email field.
     */
    @Override
    public void hideEmailInput() {
        View layoutView = this.emailLayout;
        if (layoutView != null) {
            layoutView.setVisibility(View.GONE);
        }
        View hintView = this.bottomHint;
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
        View underlineView = this.emailUnderline;
        if (underlineView != null) {
            underlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string, never null, when the field is missing. The presenter stores this
     * value as the entered username.
     */
    @Override
    public String getName() {
        TextInputEditText nameEditText = this.nameInput;
        return (nameEditText == null || nameEditText.getText() == null) ? "" : this.nameInput.getText().toString();
    }

    @Override
    public void setName(String enteredUserName) {
        TextView textView = this.nameInput;
        if (textView != null) {
            textView.setText(enteredUserName);
        }
    }

    /**
     * Returns an empty string when the field is missing. The presenter calls isEmpty on this
     * result to decide whether an optional email must be validated.
     */
    @Override
    public String getEmail() {
        TextInputEditText emailEditText = this.emailInput;
        return (emailEditText == null || emailEditText.getText() == null) ? "" : this.emailInput.getText().toString();
    }

    /**
     * setText triggers the email watcher, which hides the bottom hint for a non-empty value.
     */
    @Override
    public void setEmail(String enteredEmail) {
        TextView textView = this.emailInput;
        if (textView != null) {
            textView.setText(enteredEmail);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Hides the soft keyboard when the screen stops, so it is not left open once the form is out
     * of view.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            KeyboardUtils.hide(getActivity());
        }
    }

    /**
     * Order matters here. All views are found before the presenter is created, because its
     * constructor may call hideEmailInput and hideNameInput straight away. The presenter field is
     * assigned last, so watchers fired in between return early.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        this.rootLayout = view.findViewById(R.id.relativeLayout_new_feature);
        // Edge-to-edge insets are applied only on API levels above UPSIDE_DOWN_CAKE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE && this.rootLayout != null) {
            EdgeToEdgeUtils.apply(this.rootLayout, true, false, true, true);
        }
        this.titleLayout = view.findViewById(R.id.input_layout_title);
        TextInputLayout titleTextLayout = this.titleLayout;
        if (titleTextLayout != null) {
            // The asterisk marks the title as required. The email hint also gets one here, and
            // setEmailRequired later removes it when email is optional.
            titleTextLayout.setHint(getLocalizedString(R.string.feature_requests_new_title) + "*");
        }
        this.descriptionLayout = view.findViewById(R.id.input_layout_description);
        this.nameLayout = view.findViewById(R.id.name_text_input_layout);
        this.emailLayout = view.findViewById(R.id.email_text_input_layout);
        TextInputLayout emailTextLayout = this.emailLayout;
        if (emailTextLayout != null) {
            emailTextLayout.setHint(getLocalizedString(R.string.ib_email_label) + "*");
        }
        this.titleInput = view.findViewById(R.id.input_title);
        this.descriptionInput = view.findViewById(R.id.input_description);
        this.nameInput = view.findViewById(R.id.input_name);
        this.emailInput = view.findViewById(R.id.input_email);
        this.titleUnderline = view.findViewById(R.id.title_underline);
        this.descriptionUnderline = view.findViewById(R.id.description_underline);
        this.nameUnderline = view.findViewById(R.id.name_underline);
        this.emailUnderline = view.findViewById(R.id.email_underline);
        this.bottomHint = view.findViewById(R.id.txtBottomHint);
        // Tints the four layouts with the configured primary colour, which the focus and error
        // handlers later switch.
        ViewColorUtils.setTint(this.titleLayout, SettingsManager.getInstance().getPrimaryColor());
        ViewColorUtils.setTint(this.descriptionLayout, SettingsManager.getInstance().getPrimaryColor());
        ViewColorUtils.setTint(this.nameLayout, SettingsManager.getInstance().getPrimaryColor());
        ViewColorUtils.setTint(this.emailLayout, SettingsManager.getInstance().getPrimaryColor());
        NewFeaturePresenter presenter = new NewFeaturePresenter(this);
        setupListeners();
        // Shows the intro snackbar only on first creation, not when the fragment is restored with
        // saved state.
        if (savedInstanceState == null) {
            showAddedToast();
        }
        // Submit starts disabled because the title is empty, and the title watcher enables it once
        // text is typed.
        this.submitButton = (TextView) findActionView(R.string.feature_requests_new_positive_button);
        setSubmitEnabled(false);
        // Sets the email hint's asterisk from the current setting.
        presenter.updateEmailRequirement();
        this.presenter = presenter;
    }

    /**
     * When focused, the underline is 2dp and uses the error colour if the layout has error
     * enabled, otherwise the primary colour. When unfocused, it resets to the primary tint, the
     * theme underline colour and 1dp. Error state is read from isErrorEnabled, which setFieldError
     * keeps in step.
     */
    private void onTitleFocusChanged(View v, boolean hasFocus) {
        if (getContext() == null) {
            return;
        }
        if (this.titleUnderline != null && this.titleLayout != null) {
            if (hasFocus) {
                this.titleUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2.0f);
                if (this.titleLayout.isErrorEnabled()) {
                    ViewColorUtils.setTint(this.titleLayout, ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    this.titleUnderline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                } else {
                    ViewColorUtils.setTint(this.titleLayout, SettingsManager.getInstance().getPrimaryColor());
                    this.titleUnderline.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
                }
            } else {
                ViewColorUtils.setTint(this.titleLayout, SettingsManager.getInstance().getPrimaryColor());
                this.titleUnderline.setBackgroundColor(AttrResolver.getColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                this.titleUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1.0f);
            }
            this.titleUnderline.requestLayout();
        }
    }

    /**
     * Same focus styling as the title. setFieldError is only ever called for the title and email
     * here, so focus on the description normally shows the primary colour.
     */
    private void onDescriptionFocusChanged(View v, boolean hasFocus) {
        if (getContext() == null) {
            return;
        }
        if (this.descriptionUnderline != null) {
            if (hasFocus) {
                this.descriptionUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2.0f);
                TextInputLayout descriptionTextLayout = this.descriptionLayout;
                if (descriptionTextLayout != null && descriptionTextLayout.isErrorEnabled()) {
                    ViewColorUtils.setTint(this.descriptionLayout, ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    this.descriptionUnderline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                } else {
                    ViewColorUtils.setTint(this.descriptionLayout, SettingsManager.getInstance().getPrimaryColor());
                    this.descriptionUnderline.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
                }
            } else {
                ViewColorUtils.setTint(this.descriptionLayout, SettingsManager.getInstance().getPrimaryColor());
                this.descriptionUnderline.setBackgroundColor(AttrResolver.getColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                this.descriptionUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1.0f);
            }
            this.descriptionUnderline.requestLayout();
        }
    }

    /**
     * Same focus styling for the email, whose error state is set by getValidEmail.
     */
    private void onEmailFocusChanged(View v, boolean hasFocus) {
        if (getContext() == null) {
            return;
        }
        if (this.emailUnderline != null) {
            if (hasFocus) {
                this.emailUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 2.0f);
                TextInputLayout emailTextLayout = this.emailLayout;
                if (emailTextLayout != null && emailTextLayout.isErrorEnabled()) {
                    ViewColorUtils.setTint(this.emailLayout, ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                    this.emailUnderline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                } else {
                    ViewColorUtils.setTint(this.emailLayout, SettingsManager.getInstance().getPrimaryColor());
                    this.emailUnderline.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
                }
            } else {
                ViewColorUtils.setTint(this.emailLayout, SettingsManager.getInstance().getPrimaryColor());
                this.emailUnderline.setBackgroundColor(AttrResolver.getColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
                this.emailUnderline.getLayoutParams().height = ViewUtils.convertDpToPx(getContext(), 1.0f);
            }
            this.emailUnderline.requestLayout();
        }
    }

    /**
     * A custom text registered for the add-feature toast placeholder takes precedence, and the
     * localized default is used when the lookup gives null.
     */
    private void showToast() {
        if (getContext() == null) {
            return;
        }
        String addedToast = PlaceHolderUtils.getPlaceHolder(InstabugCustomTextPlaceHolder.Key.FEATURES_REQUEST_ADD_FEATURE_TOAST, getLocalizedString(R.string.feature_requests_new_toast_message));
        if (addedToast == null) {
            addedToast = getLocalizedString(R.string.feature_requests_new_toast_message);
        }
        // The long duration is replaced by 3000 ms a few lines below.
        FeatureSnackbar snackbar = FeatureSnackbar.make(this.rootLayout, addedToast, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundColor(Color.WHITE);
        // The close icon goes at the start in right-to-left locales and at the end otherwise, at
        // the same size of 24.
        if (LocaleHelper.isRTL(getContext())) {
            snackbar.setStartIcon(R.drawable.ibg_core_ic_close, 24.0f);
        } else {
            snackbar.setEndIcon(R.drawable.ibg_core_ic_close, 24.0f);
        }
        snackbar.setDuration(3000);
        View view = snackbar.getView();
        // The snackbar's root view is painted with the toast background colour and its message
        // text is made white.
        view.setBackgroundColor(getResources().getColor(R.color.ib_fr_new_feature_toast_bg));
        TextView textView = view.findViewById(R.id.snackbar_text);
        // The snackbar is shown only when its text view is found.
        if (textView != null) {
            textView.setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    /**
     * Returns the typed email when it is non-blank and matches the platform email pattern,
     * clearing any error. Otherwise it shows the valid-email error, focuses the field and returns
     * null. The pattern is tested on the untrimmed text, so the trim only rules out
     * whitespace-only input. It returns null with no styling if any email view is missing.
     */
    @Override
    public String getValidEmail() {
        TextInputEditText emailEditText = this.emailInput;
        if (emailEditText != null && this.emailLayout != null && this.emailUnderline != null) {
            if (emailEditText.getText() != null && !this.emailInput.getText().toString().trim().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(this.emailInput.getText().toString()).matches()) {
                this.emailInput.setError(null);
                setFieldError(false, this.emailLayout, this.emailUnderline, null);
                return this.emailInput.getText().toString();
            }
            setFieldError(true, this.emailLayout, this.emailUnderline, getLocalizedString(R.string.feature_request_str_add_comment_valid_email));
            this.emailInput.requestFocus();
        }
        return null;
    }

    /**
     * Adds the asterisk to the hint when email is required, and the early return keeps the plain
     * hint from overwriting it.
     */
    @Override
    public void setEmailRequired(boolean required) {
        TextInputLayout emailTextLayout = this.emailLayout;
        if (emailTextLayout != null) {
            if (required) {
                emailTextLayout.setHint(getLocalizedString(R.string.ib_email_label) + "*");
                return;
            }
            emailTextLayout.setHint(getLocalizedString(R.string.ib_email_label));
        }
    }

    /**
     * Error on: enables the error, sets the message, and tints the layout and underline with the
     * error colour. Error off: restores the primary tint, clears the message, colours the
     * underline primary only if its edit text is focused, then disables error so later focus
     * changes see none. Does nothing without a context or views.
     */
    private void setFieldError(boolean error, TextInputLayout textInputLayout, View underline, String message) {
        if (getContext() == null) {
            return;
        }
        if (textInputLayout != null && underline != null) {
            if (error) {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(message);
                ViewColorUtils.setTint(textInputLayout, ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                underline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ib_fr_add_comment_error));
                return;
            }
            ViewColorUtils.setTint(textInputLayout, SettingsManager.getInstance().getPrimaryColor());
            textInputLayout.setError(null);
            if (textInputLayout.getEditText() != null && textInputLayout.getEditText().isFocused()) {
                underline.setBackgroundColor(SettingsManager.getInstance().getPrimaryColor());
            } else {
                underline.setBackgroundColor(AttrResolver.getColor(getContext(), R.attr.ib_fr_add_comment_edit_text_underline_color));
            }
            textInputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Enabled submit has white text and disabled submit has dark grey text. This does nothing
     * until initViews finds submitButton.
     */
    private void setSubmitEnabled(boolean enable) {
        TextView textView = this.submitButton;
        if (textView != null) {
            if (enable) {
                this.submitButton.setEnabled(true);
                this.submitButton.setTextColor(getResources().getColor(android.R.color.white));
                return;
            }
            textView.setEnabled(false);
            this.submitButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
    }
}
