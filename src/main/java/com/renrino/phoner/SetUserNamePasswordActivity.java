/*
 * Lets a user either set up an account by choosing a username and password, or change the password
 * of an account that already has a username. onCreate picks the mode from the stored username and
 * hides the field that mode doesn't use. Submitting validates the form through validateFields,
 * shows the progress dialog, and starts a chain of two requests. In setup mode the chain is
 * password then username; otherwise it is login with the current password then the new password.
 * Each request's result callback dismisses the shared progressDialog and shows either a success
 * message that finishes the activity or an error.
 */
package com.renrino.phoner;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.databinding.SetUserNamePasswordBinding;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.AccountField;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.validation.FieldValidator;
import com.renrino.phonerengine.validation.ErrorHighlightValidator;
import com.renrino.phonerengine.validation.PasswordValidator;
import com.renrino.phonerengine.validation.Validator;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class SetUserNamePasswordActivity extends BaseActivity3 {

    /**
     * True when no username exists yet; set once in onCreate and read by both validateFields and
     * onSubmitClicked to pick the field set and the request chain.
     */
    private boolean setupMode = false;
    private SetUserNamePasswordBinding binding = null;
    /**
     * Created in onSubmitClicked just before the first request is sent; every success and error
     * callback dismisses it, so it must be shown before any request starts.
     */
    private Dialog progressDialog;

    /**
     * Checks that the form is complete.  Marks errors in client-side validations.
     */
    private boolean validateFields() {
        List<Validator> controlsToValidate = new ArrayList<>();
        Drawable primaryFieldDrawable = ContextCompat.getDrawable(this, R.drawable.primary_ui_rounded_rippleless_8dp);
        Drawable errorFieldDrawable = ContextCompat.getDrawable(this, R.drawable.error_textfield_rounded_rippleless_8dp);
        // Setup mode checks the username field, change mode checks the current password instead,
        // matching which layout onCreate left visible.
        if (setupMode) {
            FieldValidator usernameValidator = new FieldValidator(binding.usernameInput);
            usernameValidator.setLabel(getString(R.string.email_username_label))
                             .setBackgrounds(errorFieldDrawable, primaryFieldDrawable)
                             .setErrorView(binding.usernameError);
            controlsToValidate.add(usernameValidator);
        } else {
            PasswordValidator oldPasswordValidator = new PasswordValidator(binding.currentPasswordInput);
            oldPasswordValidator.setLabel(getString(R.string.current_password))
                                .setBackgrounds(errorFieldDrawable, primaryFieldDrawable)
                                .setErrorView(binding.currentPasswordError);
            controlsToValidate.add(oldPasswordValidator);
        }

        PasswordValidator newPasswordValidator = new PasswordValidator(binding.passwordInput);
        newPasswordValidator.setLabel(getString(R.string.password_label))
                            .setBackgrounds(errorFieldDrawable, primaryFieldDrawable)
                            .setErrorView(binding.passwordError);
        controlsToValidate.add(newPasswordValidator);

        PasswordValidator confirmPasswordValidator = new PasswordValidator(binding.confirmPasswordInput);
        confirmPasswordValidator.setLabel(getString(R.string.confirm_password_label))
                                .setBackgrounds(errorFieldDrawable, primaryFieldDrawable)
                                .setErrorView(binding.confirmPasswordError);
        controlsToValidate.add(confirmPasswordValidator);

        boolean isDataValid = true;
        String validationMessage = "";
        // Every failing validator marks the result invalid. Highlighting validators show their own
        // error in place, while any other kind only supplies the snackbar text, and only the first
        // such message is kept.
        for (Validator v : controlsToValidate) {
            if (!v.isValid()) {
                if (v instanceof ErrorHighlightValidator) {
                    ((ErrorHighlightValidator) v).highlightError(true);
                } else if (validationMessage.isEmpty()) {
                    validationMessage = v.getErrorMessage();
                }
                isDataValid = false;
            }
        }

        // The comparison trims both fields, the same way onSubmitClicked trims the new password
        // before sending it. For example, "abc1 " and "abc1" count as matching.
        if (!binding.passwordInput.getText()
                      .toString()
                      .trim()
                      .equals(binding.confirmPasswordInput.getText()
                                       .toString()
                                       .trim())){
            // Check that the passwords match.
            isDataValid = false;
            // A message from an earlier field wins, so the snackbar shows at most one problem at a
            // time.
            if (validationMessage.isEmpty()) {
                validationMessage = getString(R.string.passwords_dont_match);
            }
        }

        // The snackbar appears only when a message was collected; failures shown only by
        // highlighting return false without one.
        if (TextHelper.isNotEmpty(validationMessage)) {
            Snackbar.make(binding.getRoot(), validationMessage, Snackbar.LENGTH_LONG)
                    .show();
        }
        return isDataValid;
    }

    private void onUsernameSet(PhonerObject phonerObject) {
        progressDialog.dismiss();
        DialogUtils.showMessage(this, R.string.username_password_set_successfully, this::finish);
    }

    private void onUsernameError(PhonerError error) {
        progressDialog.dismiss();
        ErrorHandler.showError(this, error);
    }

    /**
     * Second step of setup mode: runs after the password was stored and sends the username, ending
     * in onUsernameSet or onUsernameError.
     */
    private void saveUsername(String username, PhonerObject object) {
        PhonerClient.account()
                    .updateCredential(this, AccountField.USERNAME, username, this::onUsernameSet, this::onUsernameError);
    }

    /**
     * Failure of the first setup step (setting the password), so the username is never sent.
     */
    private void onUsernameSaveError(PhonerError phonerError) {
        progressDialog.dismiss();
        ErrorHandler.showError(this, phonerError);
    }

    private void onPasswordSet(PhonerObject phonerObject) {
        progressDialog.dismiss();
        DialogUtils.showMessage(this, R.string.password_changed_success, this::finish);
    }

    private void onPasswordError(PhonerError phonerError) {
        progressDialog.dismiss();
        ErrorHandler.showError(this, phonerError);
    }

    /**
     * Second step of change mode: runs only after login with the current password succeeded, then
     * stores the new password.
     */
    private void savePassword(String password, PhonerObject object) {
        PhonerClient.account()
                    .updateCredential(this, AccountField.PASSWORD, password, this::onPasswordSet, this::onPasswordError);
    }

    private void onPasswordSaveError(PhonerError phonerError) {
        progressDialog.dismiss();
        // A login rejected for bad credentials here means the current password was wrong, so it
        // gets its own message; any other error code goes to the generic error dialog.
        if (phonerError.getCode()
                       .equals(ErrorCode.INVALID_USERNAME_OR_PASSWORD.name())) {
            DialogUtils.showMessage(this, R.string.invalid_password, null);
        } else {
            ErrorHandler.showErrorDialog(this, null, phonerError);
        }
    }

    /**
     * Validates the form, then either sets the password and username of a new account, or
     * logs in with the current password and changes it to the new one.
     */
    private void onSubmitClicked(View view) {
        //Parse out the account information
        String username = binding.usernameInput.getText()
                                  .toString()
                                  .trim();
        String oldPassword = binding.currentPasswordInput.getText()
                                      .toString()
                                      .trim();
        String newPassword = binding.passwordInput.getText()
                                      .toString()
                                      .trim();
        // The field values are read before validation, but nothing is sent unless every check
        // passes.
        if (!validateFields()) {
            return;
        }
        progressDialog = DialogUtils.showProgress(this);
        if (setupMode) {
            // The password is set first; only its success callback sends the username, passing
            // along the trimmed username captured above.
            PhonerClient.account()
                        .updateCredential(this, AccountField.PASSWORD, newPassword, object -> saveUsername(username, object),
                                this::onUsernameSaveError);
        } else {
            // Logs in again with the stored username and the typed current password, which checks
            // the current password before it is replaced.
            PhonerClient.account()
                        .login(this, PhonerSdk.getUsername(), oldPassword,
                                object -> savePassword(newPassword, object), this::onPasswordSaveError);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyBackTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SetUserNamePasswordBinding.bind(getInnerView());
        Button btn = binding.submitButton;
        String existingUsername = PhonerSdk.getUsername();
        // A blank username or the literal text "null" both count as having no account, which
        // switches the screen into setup mode.
        if (!existingUsername.equals("") && !existingUsername.equals("null")) {
            binding.usernameLayout.setVisibility(View.GONE);
            btn.setText(getString(R.string.change_password));
            setTitle(getString(R.string.title_change_password));
            analytics.logEvent("ChangePasswordShown", null);
        } else {
            // Set here, before the click listener is attached, so every submit sees the final
            // mode.
            setupMode = true;
            binding.currentPasswordLayout.setVisibility(View.GONE);
            binding.passwordInput.setHint(R.string.password_label);
            btn.setText(R.string.title_set_up_account);
            setTitle(R.string.title_set_up_account);
            analytics.logEvent("SetupAccountShown", null);
        }
        btn.setOnClickListener(SetUserNamePasswordActivity.this::onSubmitClicked);

        //Animate the error messages appearing below the fields
        binding.formContainer.getLayoutTransition()
                 .enableTransitionType(LayoutTransition.CHANGING);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.set_user_name_password;
    }
}
