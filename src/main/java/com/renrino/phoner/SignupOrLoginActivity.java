/*
 * Drives the account screen for signup, login by username and password or by PIN, password
 * recovery, and Facebook or Google sign-in, and first tries to restore a session from Google Play
 * purchase history. The Mode enum's dispatch to a Callback drives both which views setMode shows
 * and which validators and server call a submit uses, with currentMode shared between them.
 * onCreate either builds the login screen at once or connects a BillingClient, queries
 * subscription then in-app history, and sends the newest receipt to restoreReceipts. If that
 * yields nothing, the activity falls back to the signup screen, or finishes when the receipt-login
 * intent forced the flow. Each login success callback stores the session through saveSession
 * before MainActivity is opened.
 */
package com.renrino.phoner;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.databinding.SignupLayoutBinding;
import com.renrino.phoner.helpers.AppInitTask;
import com.renrino.phoner.utils.BuildUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.LoginType;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.validation.CheckboxValidator;
import com.renrino.phonerengine.validation.EmailFieldValidator;
import com.renrino.phonerengine.validation.Validator;
import com.renrino.phonerengine.validation.FieldValidator;
import com.renrino.phonerengine.validation.PinFieldValidator;
import com.renrino.phonerengine.ViewUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignupOrLoginActivity extends BaseActivity2 {
  /**
   * Request code passed to startActivityForResult for the Google sign-in intent; onActivityResult
   * compares against it to tell Google results from the ones it hands to the Facebook
   * callbackManager.
   */
  private static final int RC_SIGN_IN_GOOGLE = 14256;
  /**
   * Created in setupFacebookLogin, so it stays null until initScreen has run; onActivityResult
   * checks for null before forwarding results to it.
   */
  CallbackManager callbackManager;
  private SignupLayoutBinding binding;
  /**
   * Shared by setMode, onSubmitClick, submitForm and validateFields; the initial value only
   * matters until initScreen calls setMode.
   */
  private Mode currentMode = Mode.LOGIN_USERNAME;
  private GoogleApiClient googleApiClient;
  private BillingClient billingClient;
  /**
   * Read from the intent in onCreate; when true, receipt failures finish the activity instead of
   * showing signup, and MainActivity is started with a cleared task.
   */
  private boolean forceLoginWithReceipt = false;
  /**
   * Stays null until billing setup finishes; it collects records from both the subscription and
   * in-app history queries, and processReceipts treats null the same as empty.
   */
  private ArrayList<PurchaseHistoryRecord> purchaseRecords;

  private void onSignupToggleClick(View view) {
    // Leaving signup always goes to username login, and any other mode, including PIN login, goes
    // to signup.
    setMode((currentMode == Mode.SIGNUP) ? Mode.LOGIN_USERNAME : Mode.SIGNUP);
  }

  private void onForgotPasswordClick(View view) {
    // The forgot-password button is only visible in LOGIN_USERNAME and FORGOT_PASS, so this
    // toggles between those two; in FORGOT_PASS its label reads back.
    setMode((currentMode == Mode.FORGOT_PASS) ? Mode.LOGIN_USERNAME : Mode.FORGOT_PASS);
  }

  private void onPinLoginToggleClick(View view) {
    // The PIN button is only visible in LOGIN_USERNAME and LOGIN_PIN, so this flips between those
    // two modes.
    setMode((currentMode == Mode.LOGIN_USERNAME) ? Mode.LOGIN_PIN : Mode.LOGIN_USERNAME);
  }

  private void onTermsCheckboxClick(View view) {
    // Registered as the click listener on termsText, so a tap on the terms sentence toggles the
    // checkbox.
    binding.termsCheckbox.toggle();
  }

  /**
   * Also travels as the loginMode intent extra, which works because Java enums are Serializable.
   */
  private enum Mode {
    SIGNUP,
    LOGIN_USERNAME,
    LOGIN_PIN,
    FORGOT_PASS;

    private interface Callback {
      void onSignup();

      void onLoginUsername();

      void onForgotPassword();

      void onLoginPin();
    }

    /**
     * Maps each constant to exactly one Callback method, so setMode, onSubmitClick and submitForm
     * all branch the same way. The switch has no default, so a new constant needs both a case here
     * and a new Callback method, or dispatch does nothing for it.
     */
    private void dispatch(Callback callback) {
      switch (this) {
        case SIGNUP:
          callback.onSignup();
          break;
        case LOGIN_USERNAME:
          callback.onLoginUsername();
          break;
        case LOGIN_PIN:
          callback.onLoginPin();
          break;
        case FORGOT_PASS:
          callback.onForgotPassword();
      }
    }
  }

  /**
   * Each Callback branch sets the visibility of the views it touches explicitly, because views
   * keep whatever state the previous mode left them in; a newly added view must be handled in each
   * branch that should change it.
   */
  private void setMode(Mode mode) {
    mode.dispatch(
        new Mode.Callback() {
          @Override
          public void onSignup() {
            binding.forgotPasswordButton.setVisibility(View.GONE);
            binding.formContainer.setVisibility(View.VISIBLE);
            binding.socialContainer.setVisibility(View.VISIBLE);
            binding.socialDivider.setVisibility(View.VISIBLE);
            binding.passwordInputLayout.setVisibility(View.VISIBLE);
            binding.optionsRow.setVisibility(View.VISIBLE);
            binding.rememberMeRow.setVisibility(View.VISIBLE);
            binding.toggleQuestionText.setVisibility(View.VISIBLE);
            binding.toggleQuestionText.setText(R.string.already_have_account);
            binding.switchModeButton.setVisibility(View.VISIBLE);
            binding.switchModeButton.setText(R.string.login);
            binding.pinLoginButton.setVisibility(View.GONE);
            binding.submitButton.setText(R.string.sign_up);
            binding.usernameInput.setHint(R.string.email_username_label);
          }

          @Override
          public void onLoginUsername() {
            binding.forgotPasswordButton.setVisibility(View.VISIBLE);
            binding.forgotPasswordButton.setText(R.string.forgot_password);
            binding.formContainer.setVisibility(View.VISIBLE);
            binding.socialContainer.setVisibility(View.GONE);
            binding.socialDivider.setVisibility(View.GONE);
            binding.passwordInputLayout.setVisibility(View.VISIBLE);
            binding.optionsRow.setVisibility(View.VISIBLE);
            binding.rememberMeRow.setVisibility(View.VISIBLE);
            binding.toggleQuestionText.setVisibility(View.VISIBLE);
            binding.toggleQuestionText.setText(R.string.dont_have_account);
            binding.switchModeButton.setVisibility(View.VISIBLE);
            binding.switchModeButton.setText(R.string.sign_up);
            binding.pinLoginButton.setVisibility(View.VISIBLE);
            binding.pinLoginButton.setText(R.string.i_have_pin_from_other_device);
            binding.submitButton.setText(R.string.login);
            binding.usernameInput.setHint(R.string.email_username_label);
          }

          @Override
          public void onForgotPassword() {
            binding.forgotPasswordButton.setVisibility(View.VISIBLE);
            binding.forgotPasswordButton.setText(R.string.back);
            binding.formContainer.setVisibility(View.GONE);
            binding.socialContainer.setVisibility(View.GONE);
            binding.socialDivider.setVisibility(View.GONE);
            // The remember-me row is hidden here, and the signup and login modes show it again.
            binding.rememberMeRow.setVisibility(View.GONE);
            binding.optionsRow.setVisibility(View.GONE);
            binding.toggleQuestionText.setVisibility(View.GONE);
            binding.switchModeButton.setVisibility(View.GONE);
            binding.pinLoginButton.setVisibility(View.GONE);
            binding.submitButton.setText(R.string.recover_password);
            binding.usernameInput.setHint(R.string.email_label);
            binding.usernameInput.setText("");
          }

          @Override
          public void onLoginPin() {
            binding.forgotPasswordButton.setVisibility(View.GONE);
            binding.formContainer.setVisibility(View.GONE);
            binding.socialContainer.setVisibility(View.GONE);
            binding.socialDivider.setVisibility(View.GONE);
            binding.passwordInputLayout.setVisibility(View.GONE);
            binding.optionsRow.setVisibility(View.GONE);
            binding.toggleQuestionText.setVisibility(View.VISIBLE);
            binding.toggleQuestionText.setText(R.string.dont_have_account);
            binding.switchModeButton.setVisibility(View.VISIBLE);
            binding.switchModeButton.setText(R.string.sign_up);
            binding.pinLoginButton.setVisibility(View.VISIBLE);
            binding.pinLoginButton.setText(R.string.login_with_username);
            binding.submitButton.setText(R.string.login_with_pin);
            binding.usernameInput.setHint(R.string.enter_pin_hint);
            binding.usernameInput.setText("");
          }
        });

    // currentMode is assigned only after the views are updated, so the toggle handlers and
    // onSubmitClick always see the mode the screen is showing.
    currentMode = mode;
    hideErrorLabels();

    // Posting on scrollView defers the scroll until after this call returns and the visibility
    // changes have been applied; the 250 ms delay equals the duration of the scrollToTop
    // animation.
    binding.scrollView.postDelayed(
        () -> {
          scrollToTop();
        },
        250L);
  }

  // ---------- INIT | CREATION ----------
  public static Intent createSignupIntent(Context context) {
    // With this mode onCreate does not build the screen right away; it first tries a receipt login
    // and only calls showSignup if that yields nothing.
    Intent intent = new Intent(context, SignupOrLoginActivity.class);
    intent.putExtra("loginMode", Mode.SIGNUP);
    return intent;
  }

  public static Intent createLoginIntent(Context context) {
    Intent intent = new Intent(context, SignupOrLoginActivity.class);
    intent.putExtra("loginMode", Mode.LOGIN_USERNAME);
    return intent;
  }

  /**
   * Carries LOGIN_USERNAME, but onCreate never reads the mode once forceLoginWithReceipt is set,
   * so this intent only runs the receipt flow.
   */
  public static Intent createReceiptLoginIntent(Context context) {
    Intent intent = new Intent(context, SignupOrLoginActivity.class);
    intent.putExtra("loginMode", Mode.LOGIN_USERNAME);
    intent.putExtra("forceLoginWithReceipt", true);
    return intent;
  }

  /**
   * The Google and Facebook setup and the click listeners are attached here, so none of the
   * buttons respond until this runs; setMode comes last because it writes to views the earlier
   * steps configure.
   */
  private void initScreen(Mode mode) {
    // Lets the content layout animate size changes as setMode shows and hides its children.
    binding.contentLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    setupGoogleSignIn();
    setupFacebookLogin();
    setupClickListeners();
    setupTermsText();
    setMode(mode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = SignupLayoutBinding.inflate(getLayoutInflater());
    int logoResource =
        FeatureFlags.textVault
            ? R.drawable.textvault_logo
            : R.drawable.phoner_logo_round_167x167;
    binding.logoImage.setImageResource(logoResource);
    setContentView(binding.getRoot());
    new AppInitTask(null).execute();
    Intent intent = getIntent();
    // The forced receipt flag is checked before the mode extra, so a receipt-login intent skips
    // the mode entirely.
    forceLoginWithReceipt = intent.getBooleanExtra("forceLoginWithReceipt", false);
    if (forceLoginWithReceipt) {
      // The progress view replaces the submit button while the receipt lookup runs; initScreen is
      // not called on this path, so no form controls are wired up.
      showProgress();
      startBillingConnection();
    } else {
      // Only LOGIN_USERNAME shows a screen at once; every other value, including signup, first
      // goes through the receipt lookup, which ends in showSignup when it yields nothing.
      Mode mode = ViewUtils.getEnumExtra(intent, "loginMode", Mode.SIGNUP);
      if (mode == Mode.LOGIN_USERNAME) {
        initScreen(Mode.LOGIN_USERNAME);
      } else {
        startBillingConnection();
      }
    }
  }

  private void startBillingConnection() {
    logging.core.Logger.debug("Try login with receipt.");
    // The purchases-updated listener is empty because this screen only reads purchase history and
    // never starts a purchase.
    billingClient =
        BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener((billingResult, purchases) -> {})
            .build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        // The list is reset here, so each successful setup starts gathering receipts from empty
        // before the subscription query.
        purchaseRecords = new ArrayList<>();
        querySubscriptions();
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Clearing the field makes querySubscriptions and onSubsPurchasesQueried skip further
        // queries, and keeps onDestroy from calling endConnection on it.
        billingClient = null;
        if (forceLoginWithReceipt) {
          finish();
        } else {
          showSignup();
        }
      }
    });
  }

  private void querySubscriptions() {
    // A null client means the connection was lost, so whatever receipts were gathered are
    // processed instead of querying.
    if (billingClient == null) {
      processReceipts();
    } else {
      billingClient.queryPurchaseHistoryAsync("subs", (billingResult, purchases) -> onSubsPurchasesQueried(billingResult, purchases));
    }
  }

  private void onSubsPurchasesQueried(
      BillingResult billingResult,
      List<PurchaseHistoryRecord> purchases) {
    // A failed or null result adds nothing, so the flow still moves on to the in-app query with
    // whatever was gathered.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      purchaseRecords.addAll(purchases);
    }
    // Subscriptions are queried before in-app purchases; this check skips the second query if the
    // connection dropped meanwhile.
    if (billingClient == null) {
      processReceipts();
    } else {
      billingClient.queryPurchaseHistoryAsync("inapp", (billingResult1, purchases1) -> onInAppPurchasesQueried(billingResult1, purchases1));
    }
  }

  private void onInAppPurchasesQueried(
      BillingResult billingResult,
      List<PurchaseHistoryRecord> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      purchaseRecords.addAll(purchases);
    }
    // Called whatever the in-app result was, so processReceipts always runs once both queries have
    // answered.
    processReceipts();
  }

  /**
   * The comparator orders by descending purchase time: for records with times 100 and 200,
   * comparing the 100 record against the 200 record gives signum(200 - 100) = 1, so the 200 record
   * sorts first. Both the empty case and a restore error end in onReceiptFlowDone through the
   * shared runnable.
   */
  private void processReceipts() {
    logging.core.Logger.debug("Finish gathering receipts");
    Runnable runnable =
        () -> {
          onReceiptFlowDone();
        };
    // No receipts means there is nothing to restore, so the flow ends at once with signup or
    // finish.
    if (purchaseRecords == null || purchaseRecords.size() == 0) {
      runnable.run();
    } else {
      // Newest purchase first
      Collections.sort(
          purchaseRecords,
          (d1, d2) -> Long.signum(d2.getPurchaseTime() - d1.getPurchaseTime()));
      // The list is sorted newest first, so index 0 is the most recent receipt; its JSON and
      // purchase token are the only ones sent to restore.
      String receipt = purchaseRecords.get(0).getOriginalJson();
      String purchaseToken = purchaseRecords.get(0).getPurchaseToken();
      // Collect the distinct user parts (after ",u:") found on the receipts
      ArrayList<String> userIds = new ArrayList<>();
      // Every record is scanned, not just the newest, so hasMultipleAccount reflects all user ids
      // that ever bought on this store account.
      for (int i = 0; i < purchaseRecords.size(); ++i) {
        String devToken = purchaseRecords.get(i).getDeveloperPayload();
        // Empty payloads are skipped; a payload without the ",u:" marker gives lastIndexOf -1 and
        // is skipped as well.
        if (!devToken.isEmpty()) {
          int initIndex = devToken.lastIndexOf(",u:");
          if (initIndex != -1) {
            // The substring starts after the ",u:" marker, so each entry is a bare user id, as
            // PhonerSdk.getUserId() holds it. For a developer payload of "x,u:abc" the stored
            // value is "abc". The lastIndexOf call means only the final ",u:" marker counts.
            String userId = devToken.substring(initIndex + 3);
            if (!userIds.contains(userId)) {
              userIds.add(userId);
            }
          }
        }
      }
      // Counts distinct ids: payloads "x,u:abc", "y,u:abc" and "z,u:def" give [abc, def], so the
      // value is true; a single id, or none at all, gives false.
      boolean hasMultipleAccount = userIds.size() > 1;
      // hasMultipleAccount and userIds are captured by the success lambda and only used after the
      // server answers, in onReceiptLoginSuccess.
      PhonerClient.account()
          .restoreReceipts(
              this,
              receipt,
              purchaseToken,
              response -> {
                onReceiptLoginSuccess(hasMultipleAccount, userIds, response);
              },
              error -> {
                runnable.run();
              });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The client is null if billing never started, as on the direct login path, or after the
    // disconnect callback cleared it.
    if (billingClient != null) {
      billingClient.endConnection();
    }
  }

  private void goToMain() {
    // Passing true allows the tablet first-run prompt; the receipt multi-account path calls
    // openMainActivity with false instead.
    openMainActivity(true);
  }

  // ---------- DATA PROCESSING ----------

  private void loginWithPin() {
    PhonerClient.account()
        .loginWithPin(
            this,
            binding.usernameInput.getText().toString(),
            response -> {
              onPinLoginSuccess(response);
            },
            error -> {
              onPinLoginFailed(error);
            });
  }

  private void loginWithUsername() {
    PhonerClient.account()
        .login(
            this,
            binding.usernameInput.getText().toString(),
            binding.passwordInput.getText().toString(),
            response -> {
              onUsernameLoginSuccess(response);
            },
            error -> {
              onUsernameLoginFailed(error);
            });
  }

  private void openMainActivity(boolean doFirstRunCheck) {
    Intent intent = new Intent(this, MainActivity.class);
    // In the forced receipt flow MainActivity becomes the root of a fresh task; otherwise the
    // first-run prompt shows only on a tablet and only when AccountManager reports no login.
    if (forceLoginWithReceipt) {
      intent.setFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    } else if (doFirstRunCheck
        && BuildUtils.isTablet(this)
        && !AccountManager.getInstance().isLoggedIn()) {
      PhonerSdk.showFirstRunPrompt();
    }
    // RESULT_OK is set before finish so a caller that started this screen for a result learns the
    // login completed.
    startActivity(intent);
    setResult(RESULT_OK);
    finish();
  }

  // ---------- UI EVENTS ----------

  private void onSubmitClick(View view) {
    // A new list and new validators are built on every click, and only the mode branch below
    // decides which of them go into the list.
    ArrayList<Validator> validations = new ArrayList<>();
    // The normal field background follows FeatureFlags.textVault, like the logo in onCreate; each
    // field validator gets both drawables through setBackgrounds.
    Drawable normalBg =
        ContextCompat.getDrawable(
            this,
            FeatureFlags.textVault
                ? R.drawable.home_primary_ui_rounded_rippleless
                : R.drawable.primary_ui_rounded_rippleless);
    Drawable errorBg = ContextCompat.getDrawable(this, R.drawable.error_textfield_rounded_rippleless_16dp);
    Validator passCheck =
        new FieldValidator(binding.passwordInput)
            .setLabel(getString(R.string.password_label))
            .setBackgrounds(errorBg, normalBg)
            .setErrorView(binding.passwordError);
    Validator confirmPassCheck =
        new FieldValidator(binding.confirmPasswordInput)
            .setLabel(getString(R.string.password_label))
            .setBackgrounds(errorBg, normalBg)
            .setErrorView(binding.confirmPasswordError);
    // Used only in signup mode; the true argument and the agree-terms message go to
    // CheckboxValidator.
    Validator termsCheck =
        new CheckboxValidator(
            binding.termsCheckbox, true, getString(R.string.have_to_agree_terms));
    // Signup checks username, password, confirm password and terms; username login checks username
    // and password; forgot-password checks an email; PIN login checks a PIN, all read from
    // usernameInput.
    currentMode.dispatch(
        new Mode.Callback() {
          @Override
          public void onSignup() {
            FieldValidator usernameCheck =
                new FieldValidator(binding.usernameInput)
                    .setBackgrounds(errorBg, normalBg)
                    .setErrorView(binding.usernameError);
            validations.add(usernameCheck);
            validations.add(passCheck);
            validations.add(confirmPassCheck);
            validations.add(termsCheck);
            submitForm(validations);
          }

          @Override
          public void onLoginUsername() {
            FieldValidator usernameCheck =
                new FieldValidator(binding.usernameInput)
                    .setLabel(getString(R.string.email_username_label))
                    .setBackgrounds(errorBg, normalBg)
                    .setErrorView(binding.usernameError);
            validations.add(usernameCheck);
            validations.add(passCheck);
            submitForm(validations);
          }

          @Override
          public void onForgotPassword() {
            FieldValidator emailCheck =
                new EmailFieldValidator(binding.usernameInput)
                    .setBackgrounds(errorBg, normalBg)
                    .setErrorView(binding.usernameError);
            validations.add(emailCheck);
            submitForm(validations);
          }

          @Override
          public void onLoginPin() {
            FieldValidator usernameCheck =
                new PinFieldValidator(binding.usernameInput)
                    .setBackgrounds(errorBg, normalBg)
                    .setErrorView(binding.usernameError);
            validations.add(usernameCheck);
            submitForm(validations);
          }
        });
  }

  private void submitForm(ArrayList<Validator> validations) {
    // Nothing is sent when any validator fails; the progress view is only shown once validation
    // passes.
    boolean validationPassed = validateFields(validations);
    if (!validationPassed) {
      return;
    }
    // showProgress hides the submit button, so a second tap can't start a second request; each
    // failure path calls showError, which restores it.
    showProgress();
    DialogUtils.hideKeyboard(this);
    // currentMode is read again here; it is the same mode onSubmitClick dispatched on, because
    // both calls run on the same click.
    currentMode.dispatch(
        new Mode.Callback() {
          @Override
          public void onSignup() {
            signUpWithPassword();
          }

          @Override
          public void onLoginUsername() {
            loginWithUsername();
          }

          @Override
          public void onForgotPassword() {
            recoverPassword();
          }

          @Override
          public void onLoginPin() {
            loginWithPin();
          }
        });
  }

  /**
   * Every validator runs, so each invalid field can show its own error state, but only the first
   * non-checkbox message reaches the snackbar.
   */
  private boolean validateFields(ArrayList<Validator> validations) {
    String errorMessage = "";
    boolean validationPassed = true;
    for (Validator field : validations) {
      if (!field.isValid()) {
        // A checkbox failure only turns on its own error display and does not set errorMessage, so
        // a signup with only terms unchecked returns false without a snackbar.
        if (field instanceof CheckboxValidator) {
          ((CheckboxValidator) field).setShowError(true);
        } else if (errorMessage.isEmpty()) {
          errorMessage = field.getErrorMessage();
        }
        validationPassed = false;
      }
    }
    // Check if passwords match
    if (validationPassed
        && currentMode == Mode.SIGNUP
        && !binding.passwordInput
        .getText()
        .toString()
        .equals(binding.confirmPasswordInput.getText().toString())) {
      // This check runs only after every validator passed, so a mismatch is the only message shown
      // in that case.
      errorMessage = getString(R.string.passwords_dont_match);
      validationPassed = false;
    }
    // Called on success too, with an empty message; that shows no snackbar but does hide the
    // progress view, which submitForm shows again right after.
    showError(errorMessage);
    return validationPassed;
  }

  private void openWebUrl(String webUrl) {
    startActivity(WebViewerActivity.createIntent(this, webUrl));
  }

  private void recoverPassword() {
    PhonerClient.account()
        .recoverPassword(
            this,
            binding.usernameInput.getText().toString(),
            response -> {
              onRecoverySuccess(response);
            },
            error -> {
              onRecoveryFailed(error);
            });
  }

  private void scrollToTop() {
    int duration = 250;
    ObjectAnimator anim =
        ObjectAnimator.ofInt(binding.scrollView, "scrollY", new int[] {0});
    anim.setDuration(duration);
    anim.start();
  }

  private void showSignup() {
    // Used both when the receipt flow ends without a login and when the billing service
    // disconnects outside the forced flow.
    initScreen(Mode.SIGNUP);
  }

  // ---------- SERVER MANAGEMENT ----------

  private void signUpWithPassword() {
    PhonerClient.account()
        .signUp(
            this,
            binding.usernameInput.getText().toString(),
            binding.passwordInput.getText().toString(),
            response -> {
              onSignupSuccess(response);
            },
            error -> {
              onSignupFailed(error);
            });
  }

  private void onSignupSuccess(PhonerObject response) {
    // The session is stored before analytics reads PhonerSdk.getUserId, so the id sent to
    // analytics is the one saveSession set.
    saveSession(response);

    analytics.logEvent("Signup_Success", null);
    analytics.setUserId(PhonerSdk.getUserId());

    goToMain();
  }

  private void showError(String errorMessage) {
    // Progress is hidden before the null and empty checks, so every caller gets the submit button
    // back even with nothing to show.
    hideProgress();
    if (errorMessage == null) return;
    if (errorMessage.isEmpty()) return;
    Snackbar.make(binding.getRoot(), errorMessage, Snackbar.LENGTH_LONG).show();
  }

  private void saveSession(PhonerObject response) {
    // Missing keys fall back to an empty string, so PhonerSdk receives empty values instead of
    // null.
    final String userId = response.getString("userId", "");
    final String token = response.getString("token", "");
    PhonerSdk.setUserId(userId);
    PhonerSdk.setToken(token);
    // AccountManager gets the token from PhonerClient's own session token, not the token string
    // read from the response.
    AccountManager.getInstance().setSessionToken(PhonerClient.getInstance().getSessionToken());
    PhonerApplication.getInstance().getSessionManager().resetSession();
  }

  private void hideErrorLabels() {
    // The error views are hidden on each mode change, so an error from one form doesn't linger
    // into another.
    binding.usernameError.setVisibility(View.GONE);
    binding.passwordError.setVisibility(View.GONE);
    binding.confirmPasswordError.setVisibility(View.GONE);
  }

  private void setControlsEnabled(boolean enabled) {
    // Disabled while a Facebook or Google sign-in is in progress, and enabled again by each
    // cancel, error and success callback.
    binding.submitButton.setEnabled(enabled);
    binding.facebookButton.setEnabled(enabled);
    binding.facebookLoginButton.setEnabled(enabled);
    binding.googleButton.setEnabled(enabled);
    binding.forgotPasswordButton.setEnabled(enabled);
    binding.switchModeButton.setEnabled(enabled);
  }

  private void onSignupFailed(PhonerError error) {
    // Logs under the tag signup; showError then hides progress and shows the message.
    Log.d("signup", error.getMessage());
    showError(error.getMessage());
  }

  private void onReceiptFlowDone() {
    // Shared end point of the receipt flow when there are no receipts or the restore request
    // fails.
    if (forceLoginWithReceipt) {
      finish();
    } else {
      showSignup();
    }
  }

  // ---------- UI ----------

  private void setupTermsText() {
    String fullText = getString(R.string.agree_privacy_policy);
    // Both phrases are lowercased and searched in a lowercased copy of the text, so the match
    // ignores letter case; the span length is taken from the phrase, which has the same length in
    // either case.
    String privacyPolicy = "Privacy Policy".toLowerCase();
    String termsOfService = "Terms of Service".toLowerCase();

    SpannableString linkedText = new SpannableString(fullText);

    ClickableSpan clickableSpanPrivacy =
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            openWebUrl("https://www.company.example/privacy-mobile/");
          }
        };

    ClickableSpan clickableSpanTerms =
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            openWebUrl("https://www.company.example/terms-mobile/");
          }
        };

    int startIndexPrivacy = fullText.toLowerCase().indexOf(privacyPolicy);
    int startIndexTerms = fullText.toLowerCase().indexOf(termsOfService);
    // The agree_privacy_policy string must contain both phrases; indexOf otherwise gives -1 and
    // setSpan is handed a negative start.
    linkedText.setSpan(
        clickableSpanPrivacy,
        startIndexPrivacy,
        startIndexPrivacy + privacyPolicy.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    linkedText.setSpan(
        clickableSpanTerms,
        startIndexTerms,
        startIndexTerms + termsOfService.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    binding.termsText.setText(linkedText);
    // LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick handlers.
    binding.termsText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void setupClickListeners() {
    // The submit button runs validation and the request for the current mode, while the other
    // listeners only change the mode or toggle the terms checkbox.
    binding.submitButton.setOnClickListener(
        v -> {
          onSubmitClick(v);
        });

    binding.switchModeButton.setOnClickListener(
        v -> {
          onSignupToggleClick(v);
        });

    binding.forgotPasswordButton.setOnClickListener(
        v -> {
          onForgotPasswordClick(v);
        });

    binding.pinLoginButton.setOnClickListener(
        v -> {
          onPinLoginToggleClick(v);
        });

    binding.termsText.setOnClickListener(
        v -> {
          onTermsCheckboxClick(v);
        });
  }

  public void hideProgress() {
    // Counterpart of showProgress: the submit button and the progress view are never visible
    // together.
    binding.submitButton.setVisibility(View.VISIBLE);
    binding.progressView.setVisibility(View.GONE);
  }

  private void showProgress() {
    binding.submitButton.setVisibility(View.GONE);
    binding.progressView.setVisibility(View.VISIBLE);
  }

  private void loginWithSelectedAccount(ArrayList<String> userIds, String selectedUserId) {
    // The list is the one built in processReceipts; removing the selected id leaves only the other
    // accounts. With ids [a, b, c] and b selected, [a, c] is joined and sent.
    userIds.remove(selectedUserId);
    String text = TextHelper.join(userIds);
    // Both callbacks are empty, so the result of the multi-user request is ignored and navigation
    // below goes ahead without waiting for it.
    PhonerClient.account().loginWithAccount(
        this,
        LoginType.MULTIPLE_USER,
        text,
        r -> {},
        e -> {}
        );
    AccountManager.getInstance().setReceiptLogin(true);
    // false skips the tablet first-run prompt; in the forced flow the cleared-task flags still
    // apply.
    openMainActivity( false);
  }

  private void onPinLoginSuccess(PhonerObject response) {
    saveSession(response);

    analytics.logEvent("Login_Success", null);
    analytics.setUserId(PhonerSdk.getUserId());

    goToMain();
  }

  private void onReceiptLoginSuccess(
      boolean hasMultipleAccount,
      ArrayList<String> userIds,
      PhonerObject response) {

    // The session manager hook and the PurchaseRestored event only fire when the receipt-login
    // intent started this screen.
    if (forceLoginWithReceipt) {
      PhonerApplication.getInstance().getSessionManager().onReceiptRestored();
      analytics.logEvent("PurchaseRestored", null);
    }
    saveSession(response);
    // Read after saveSession, so this is the user id the restore response returned; the dialog
    // path later removes it from userIds.
    String selectedUserId = PhonerSdk.getUserId();
    analytics.logEvent("Login_Success", null);
    analytics.setUserId(selectedUserId);

    // With more than one account, navigation happens only through the dialog action; otherwise a
    // toast is shown and MainActivity opens at once.
    if (hasMultipleAccount) {
      DialogUtils.showActionDialog(
          this,
          getString(R.string.autologin_with_receipt_has_multiple),
          () -> {
            loginWithSelectedAccount(userIds, selectedUserId);
          });
    } else {
      Toast.makeText(
              this, getString(R.string.autologin_with_receipt), Toast.LENGTH_LONG)
          .show();
      // Marks the session as restored from a receipt before MainActivity starts.
      AccountManager.getInstance().setReceiptLogin(true);
      goToMain();
    }
  }

  private void onPinLoginFailed(PhonerError error) {
    analytics.logEvent("Login_Failed", null);
    showError(error.getMessage());
  }

  private void onUsernameLoginSuccess(PhonerObject response) {
    saveSession(response);

    analytics.logEvent("Login_Success", null);
    analytics.setUserId(PhonerSdk.getUserId());

    goToMain();
  }

  private void onUsernameLoginFailed(PhonerError error) {
    analytics.logEvent("Login_Failed", null);
    showError(error.getMessage());
  }

  private void onRecoverySuccess(PhonerObject response) {
    hideProgress();
    // Hides progress itself because this success path never calls showError; the user stays on the
    // recovery form.
    DialogUtils.showInfoDialog(
        this,
        getString(R.string.click_link_email),
        null,
        getString(R.string.check_email));
  }

  private void onRecoveryFailed(PhonerError error) {
    showError(error.getMessage());
  }

  private void onFacebookButtonClick(View view) {
    setControlsEnabled(false);
    // The visible button only forwards the click to facebookLoginButton, which runs the SDK login;
    // its result arrives through callbackManager.
    binding.facebookLoginButton.performClick();
  }

  void setupFacebookLogin() {
    binding.facebookButton.setOnClickListener(
        v -> {
          onFacebookButtonClick(v);
        });
    // Requests email and public_profile access from Facebook.
    binding.facebookLoginButton.setPermissions("email", "public_profile");
    callbackManager = CallbackManager.Factory.create();
    binding.facebookLoginButton.registerCallback(
        callbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onCancel() {
            Log.d("facebookLoginCancel", "Login cancel");
            setControlsEnabled(true);
            // Logging out of Facebook clears any partial login so the next tap starts again.
            LoginManager.getInstance().logOut();
          }

          @Override
          public void onError(FacebookException error) {
            Log.d("login", error.getMessage());
            analytics.logEvent("Login_Failed", null);
            setControlsEnabled(true);
            DialogUtils.makeSnackbar(
                    binding.getRoot(), error.getMessage(), Snackbar.LENGTH_LONG)
                .show();
            LoginManager.getInstance().logOut();
          }

          @Override
          public void onSuccess(LoginResult loginResult) {
            // The Facebook access token is exchanged with the Phoner server through
            // loginWithFacebook; only the server's response creates the app session.
            AccessToken facebookAccessToken = loginResult.getAccessToken();

            PhonerClient.account().loginWithFacebook(
                SignupOrLoginActivity.this,
                facebookAccessToken.getToken(),
                new Response.Listener<PhonerObject>() {
                  @Override
                  public void onResponse(PhonerObject response) {
                    saveSession(response);

                    analytics.logEvent("Login_Success", null);
                    analytics.setUserId(PhonerSdk.getUserId());

                    setControlsEnabled(true);
                    goToMain();
                  }
                },
                new Response.Listener<PhonerError>() {
                  @Override
                  public void onResponse(PhonerError error) {
                    Log.d("login", error.getMessage());
                    analytics.logEvent("Login_Failed", null);
                    setControlsEnabled(true);
                    DialogUtils.makeSnackbar(
                            binding.getRoot(),
                            error.getMessage(),
                            Snackbar.LENGTH_LONG)
                        .show();
                    // The Facebook session is ended when the server rejects the token, so the
                    // auto-login check below won't retry it on the next screen setup.
                    LoginManager.getInstance().logOut();
                  }
                });
          }
        });
    // A Facebook token left from an earlier login triggers a server login at once during setup,
    // without a button tap.
    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    if (accessToken != null) {
      Log.d("facebookLogin", "Already logged in");
      PhonerClient.account().loginWithFacebook(
          SignupOrLoginActivity.this,
          accessToken.getToken(),
          new Response.Listener<PhonerObject>() {
            @Override
            public void onResponse(PhonerObject response) {
              saveSession(response);

              analytics.logEvent("Login_Success", null);
              analytics.setUserId(PhonerSdk.getUserId());

              setControlsEnabled(true);
              goToMain();
            }
          },
          new Response.Listener<PhonerError>() {
            @Override
            public void onResponse(PhonerError error) {
              Log.d("login", error.getMessage());
              analytics.logEvent("Login_Failed", null);
              setControlsEnabled(true);
              DialogUtils.makeSnackbar(
                      binding.getRoot(),
                      error.getMessage(),
                      Snackbar.LENGTH_LONG)
                  .show();
              LoginManager.getInstance().logOut();
            }
          });
    }
  }

  // ---------- Google Signin Login ----------
  private void onGoogleButtonClick(View v) {
    setControlsEnabled(false);
    // Builds the sign-in intent from googleApiClient, so this only works after setupGoogleSignIn
    // created the client.
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    startActivityForResult(signInIntent, RC_SIGN_IN_GOOGLE);
  }

  void setupGoogleSignIn() {
    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build();
    try {
      // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle;
      // connection failures are only logged.
      googleApiClient =
          new GoogleApiClient.Builder(this)
              .enableAutoManage(
                  this,
                  new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                      Log.d("SignupOrLogin", "Failed to connect to google api client");
                    }
                  })
              .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
              .build();
      binding.googleButton.setOnClickListener(
          v -> {
            onGoogleButtonClick(v);
          });
    } catch (Exception e) {
      // INVISIBLE keeps the button's space in the layout, unlike GONE, so the surrounding controls
      // don't shift.
      binding.googleButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the Google request code is handled here; any other code goes to the Facebook
    // callbackManager, if it exists.
    if (requestCode == RC_SIGN_IN_GOOGLE) {
      // A successful result carries the account's ID token, which is sent to loginWithGoogle; the
      // server's response decides whether the app session is created.
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      Log.d("LoginOrSignup", "handleSignInResult:" + result.isSuccess());
      if (result.isSuccess()) {
        String idToken = result.getSignInAccount().getIdToken();

        PhonerClient.account().loginWithGoogle(
            SignupOrLoginActivity.this,
            idToken,
            new Response.Listener<PhonerObject>() {
              @Override
              public void onResponse(PhonerObject response) {
                saveSession(response);

                analytics.logEvent("Login_Success", null);
                analytics.setUserId(PhonerSdk.getUserId());

                setControlsEnabled(true);
                goToMain();
              }
            },
            new Response.Listener<PhonerError>() {
              @Override
              public void onResponse(PhonerError error) {
                Log.d("login", error.getMessage());
                analytics.logEvent("Login_Failed", null);
                setControlsEnabled(true);
                DialogUtils.makeSnackbar(
                        binding.getRoot(),
                        error.getMessage(),
                        Snackbar.LENGTH_LONG)
                    .show();
                // Signs out of Google after a server rejection; any exception is swallowed and the
                // result callback is empty, so the error path always ends here.
                try {
                  Auth.GoogleSignInApi
                      .signOut(googleApiClient)
                      .setResultCallback(
                          new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {}
                          });
                } catch (Exception e) {
                }
              }
            });
      } else {
        // A cancelled or failed Google sign-in only re-enables the controls, with no message.
        setControlsEnabled(true);
      }
    } else if (callbackManager != null) {
      // Forwarding is needed for the Facebook login button's result to reach the FacebookCallback
      // registered in setupFacebookLogin.
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }
}
