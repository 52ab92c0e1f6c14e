/*
 * Runs the signed-in home screen: six tab fragments under a bottom navigation bar, a dropdown for
 * picking the active phone number, and the free-number, number-purchase, data-plan and billing
 * flows started from them. onCreate sends signed-out users to signup or login, inflates the
 * layout, finds the tab fragments by tag and hides them all. It then either calls onEngineReady at
 * once or shows a loading overlay until the engine reports ready. onEngineReady wires navigation a
 * single time and selects the saved tab. Most screen-wide state hangs on PhoneFormatter's selected
 * number, which drives the tab buttons, the theme colour and the message list. Launched screens
 * report back through request codes in onActivityResult or through the three result launchers.
 */
package com.renrino.phoner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.renrino.phoner.a2p10dlc.ATenIntroActivity;
import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.data_plan.DataPlanArchiveHistoryActivity;
import com.renrino.phoner.data_plan.DataPlanDetailsActivity;
import com.renrino.phoner.data_plan.DataPlanTroubleshootGuideActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickCountryActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickPlanActivity;
import com.renrino.phoner.adapters.NumberDropdownAdapter;
import com.renrino.phoner.adapters.OptionsAdapter;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.helpers.CallSession;
import com.renrino.phoner.helpers.DeviceHelper;
import com.renrino.phoner.helpers.EsimHelper;
import com.renrino.phoner.databinding.MainBinding;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.listeners.MainActionListener;
import com.renrino.phoner.analytics.AnalyticsHelper;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.BuildUtils;
import com.renrino.phoner.utils.ShareUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.library.PhonerService;
import com.renrino.phoner.library.RemoteConfig;
import com.renrino.phoner.library.ThemeAwareButton;
import com.renrino.phoner.library.ThemeAwareCardView;
import com.renrino.phoner.library.ThemeAwareDrawableTextView;
import com.renrino.phoner.library.ThemeAwareImageButton;
import com.renrino.phoner.library.ThemeAwareImageView;
import com.renrino.phoner.library.ThemeAwareTextView;
import com.renrino.phoner.library.FreeNumberHelper;
import com.renrino.phoner.library.ThemeAwareHost;
import com.renrino.phoner.models.AVContact;
import com.renrino.phoner.models.SimPlan;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phonerengine.AdMode;
import com.renrino.phonerengine.PhonerEngine;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.DataListener;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.StringUtils;
import com.renrino.phonerengine.ViewUtils;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.EngineListener;
import com.renrino.phonerengine.responses.NumberSearchResponse;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.badge.BadgeDrawable;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import logging.core.Logger;

/**
 * Implements the callback interfaces of the tab fragments, adapters and engine, so those parts
 * reach navigation, dialogs and launched screens through this one object instead of starting
 * activities themselves.
 */
public class MainActivity extends BaseActivity2
        implements EngineListener,
        MainActionListener,
        ThemeAwareHost, DataListener, BuyClickListener, BaseActivity2.ConnectionListener,
        NumberDropdownAdapter.Listener,
        BaseContactsFragment.ContactActions,
        HomeFragmentBase.HomeFragmentInteractionListener,
        MessageListFragment.MessageListFragmentListener,
        PhoneDialFragment.PhoneDialFragmentListener,
        ShareFragment.ShareFragmentInteractionListener,
        DataFragment.DataFragmentInteractionListener {

    /**
     * Static, so tasks queued by enqueueOnResume outlive a recreated activity within the same
     * process; onResume drains them in FIFO order on the main thread, and onCreate skips the
     * one-time SDK setup while the queue is non-empty.
     */
    private static final Queue<Runnable> pendingOnResume = new LinkedList<>();
    /**
     * Process-wide flag: the first onCreate that finds pendingOnResume empty runs the analytics,
     * ads and logger setup and clears it, so later instances skip that work.
     */
    private static boolean firstLaunch = true;
    /**
     * Process-wide, so the contacts permission request fires at most once per process, the first
     * time the dialer tab is selected.
     */
    private static boolean contactsPermissionAsked = false;
    // view binding
    private MainBinding binding;
    // fragments
    private PhoneDialFragment phoneFragment;
    /**
     * The six tab fragments come from the fragment manager by tag in onCreate; onNavItemSelected
     * shows one of them and hides currentFragment.
     */
    private MessageListFragment messageFragment;
    private HomeFragment homeFragment;
    private ContactsListFragment contactsFragment;
    private ShareFragment shareFragment;
    private DataFragment dataFragment;
    /**
     * The fragment now shown; null until the first navigation selection, so the first transaction
     * has nothing to hide.
     */
    private Fragment currentFragment;
    // billing
    private BillingClient billingClient;
    /**
     * Guards the one-time block in onEngineReady, which runs from onCreate when setup is already
     * complete and may run again from the engine callback.
     */
    private boolean navigationSetUp;
    private ConstraintLayout numberDropdownView;
    private TextView selectedNumberText;
    private ImageView numberDropdownArrow;
    /**
     * Null until setupNumberDropdown runs, which is why the free-number status callbacks check it
     * before calling setGranted.
     */
    private NumberDropdownAdapter numberAdapter;
    /**
     * Each field keeps the last shown instance so it can be dismissed before a replacement is
     * shown or when the activity is destroyed.
     */
    private Dialog contactDialog = null, loadingDialog = null,
            freeNumberDialog = null, optionsDialog = null;
    /**
     * Set false while overlay instructions are on screen and back to true when they close; the
     * free-number alert and the number-claimed dialog are only shown while it is true.
     */
    private boolean canShowPrompts = true;
    /**
     * A purchased number waiting to be selected in the dropdown. selectNumber clears it once the
     * row exists and messageImmediately is true, and onNumberSelectionRefresh retries selection
     * while it is non-empty. It can also hold null, because it is assigned straight from an intent
     * extra.
     */
    private String pendingNumber = "";
    /**
     * Number and type waiting for ID verification (request code 7); verifyFreeNumber sets them and
     * onActivityResult clears them after the verification result.
     */
    private NumberSearchResponse.Number pendingFreeNumber = null;
    private String pendingFreeNumberType = "";
    /**
     * Views that fragments register through registerThemeAwareViews; applyThemeToViews recolours
     * them with the selected number's colour and drops null entries.
     */
    private final List<View> themeAwareViews = new ArrayList<>();
    // insets
    private int systemInsetTop = 0;
    private int systemInsetBottom = 0;
    /**
     * Registered in onResume and unregistered in onPause, so show and hide loading broadcasts only
     * affect the overlay while the activity is in the foreground; one receiver handles both
     * actions.
     */
    private final BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renrino.phoner.hideLoading")) {
                hideLoading();
            } else if (intent.getAction().equals("com.renrino.phoner.showLoading")) {
                showLoading();
            }
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy; the message count from the broadcast
     * is shown as a badge on navigation item 2, the message tab.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renrino.phoner.totalUnread")) {
                int unread = intent.getIntExtra("unread", 0);
                // A count of zero (also the default when the extra is missing) removes the badge
                // entirely instead of showing "0".
                if (unread == 0) {
                    binding.navigationView.removeBadge(2);
                } else {
                    BadgeDrawable badgeDrawable =
                            binding.navigationView.getOrCreateBadge(2);
                    badgeDrawable.setNumber(unread);
                    // With at most three characters the badge caps its text, so 1500 unread shows
                    // as "99+" while 42 shows as "42".
                    badgeDrawable.setMaxCharacterCount(3);
                }
            }
        }
    };
    private boolean serviceStarted = false;
    /**
     * Result launchers have to be registered before the activity reaches STARTED, hence the field
     * initialisers; this one serves the data-plan purchase and plan-details screens and routes to
     * onPurchaseResult.
     */
    private final ActivityResultLauncher<Intent> purchaseLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                this.onPurchaseResult(result);
            }
    );
    /**
     * Launches the receipt-login screen after settings returns code 101; a cancelled result shows
     * the restore error in onRestoreResult.
     */
    private final ActivityResultLauncher<Intent> signupLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                this.onRestoreResult(result);
            }
    );
    /**
     * Launches general settings; its result codes 100 and 101 are handled in onSettingsResult.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                this.onSettingsResult(result);
            }
    );

    /**
     * Opens the new-message screen with the selected number as sender. The result comes back under
     * request code 42358, where onActivityResult opens the chosen thread. A null contact sends no
     * "otherContact" extra, but startNewMessageFromContacts passes an empty AVContact, which is
     * non-null, so that extra is set in that path.
     */
    private void startNewMessage(AVContact contact) {
        String number = PhoneFormatter.getSelectedNumber();
        final Intent intent = CreateNewMessageActivity.createIntent(this, number);
        if (contact != null) {
            intent.putExtra("otherContact", contact);
        }
        startActivityForResult(intent, 42358);
        onActivityLaunched();
    }

    /**
     * A null number opens nothing. Results under request code 105 are handled in onActivityResult:
     * 1000 reselects the current number, 1001 refreshes the tab buttons, and 51 opens the
     * new-number flow.
     */
    private void openNumberSettings(String number) {
        if (number == null) {
            return;
        }
        int defaultColor = ColorUtils.getNumberSettingsColor(number);
        startActivityForResult(NumberSettingsActivity.createIntent(this, number, defaultColor), 105);
    }

    /**
     * Builds the option labels for the number menu; onBuyClick later receives the tapped label and
     * matches it against the same string resources, so the labels here and there must stay in
     * step. Any dialog still open is dismissed first, so two menus never stack.
     */
    private void showNumberOptions() {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        final boolean accountHasNumber = PhoneFormatter.isAccountActive();
        final boolean hasFreeOffer = PhoneFormatter.hasFreeOffer();
        boolean showExtend = true;
        List<String> options = new ArrayList<>();
        // New message is offered only when the account has an active number; "number settings" is
        // always added last.
        if (accountHasNumber) {
            options.add(getString(R.string.new_message));
        }
        if (accountHasNumber) {
            // For an active account, extend is offered only when expiry is under three days away:
            // 2 days left shows it, 5 days hides it. If no info exists for the number, showExtend
            // stays true.
            PhonerObject info = PhoneFormatter.getNumberInfo(PhoneFormatter.getSelectedNumber());
            if (info != null) {
                final long expiration = info.getLong("expirationDate", 0);
                boolean canExtend = TextHelper.daysUntil(expiration) < 3;
                showExtend = canExtend;
            }
        } else if (hasFreeOffer) {
            if (!ViewUtils.hasType(PhoneFormatter.getSelectedNumber(), AddressType.ANONYMOUS)) {
                showExtend = false;
            }
        }
        if (showExtend) {
            options.add(getString(R.string.extend_expiry));
        }
        options.add(getString(R.string.number_settings));
        String[] array = options.toArray(new String[0]);
        OptionsAdapter<MainActivity> adapter = new OptionsAdapter<>(array, new int[array.length], this);
        optionsDialog = DialogUtils.showOptionsPopup(this, this.getLayoutInflater(), adapter);
    }

    /**
     * Runs when the renewal request succeeds, for the number captured when openRenewFlow started,
     * which may differ from the current selection.
     */
    private void onRenewalInfoLoaded(String number, PhonerObject info) {
        // loadingDialog is created in openRenewFlow before the request starts. Both the success
        // and the failure callback dismiss it.
        loadingDialog.dismiss();
        // If no info is found for that number, nothing further is shown after the progress dialog
        // closes.
        PhonerObject numberInfo = PhoneFormatter.getNumberInfo(number);
        if (numberInfo == null) {
            return;
        }
        // A number that is in use gets an explanatory message instead of the renew store page.
        final boolean inUse = numberInfo.getBoolean("inUse", false);
        if (inUse) {
            DialogUtils.showMessage(this, R.string.number_part_of_subscription_extend, null);
        } else {
            Intent intent = CreateNumberStorePage.createRenewIntent(this, number);
            startActivity(intent);
        }
    }

    /**
     * Opens the credits screen when the billing library reports a purchased in-app item.
     */
    private void checkPendingPurchases() {
        // billingClient is null before setupBilling runs and after the service disconnects, so the
        // calls from onResume and from the purchase listener are skipped then.
        if (billingClient == null) {
            return;
        }
        // Queries the billing library's cached in-app purchases; response code 0 is
        // BillingResponseCode.OK. Only the PURCHASED state counts, so pending purchases are
        // ignored, and one purchased item is enough to open the credits screen.
        Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
        List<Purchase> inappList = purchaseResult.getPurchasesList();
        if (purchaseResult.getResponseCode() == 0 && inappList != null) {
            boolean pendingNumberToClaimRemains = false;
            for (Purchase purchase :
                    inappList) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    pendingNumberToClaimRemains = true;
                    break;
                }
            }
            if (pendingNumberToClaimRemains) {
                onBuyCreditsClick();
            }
        }
    }

    /**
     * Passes true so that a panel that was visible gets its overlays reset and the dialer
     * instructions offered.
     */
    private void hideLoadingPanel() {
        hideLoadingOverlay(true);
    }

    /**
     * Static entry point: any code can queue work for the next onResume of whichever MainActivity
     * instance resumes first.
     */
    public static void enqueueOnResume(Runnable task) {
        pendingOnResume.add(task);
    }

    /**
     * Does nothing until SDK setup is complete. Overlays are reset and instructions shown only
     * when the panel was actually visible, so hiding an already hidden panel never re-triggers the
     * instructions.
     */
    private void hideLoadingOverlay(boolean updateTabs) {
        if (PhonerSdk.isSetupComplete()) {
            boolean wasVisible = binding.loadingPanel.getVisibility() == View.VISIBLE;
            if (updateTabs && wasVisible) {
                resetThemeColors();
                showOverlayForDialer();
            }
            binding.loadingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The failure callback only closes the progress dialog opened in openRenewFlow; nothing else
     * is shown.
     */
    private void onRenewalInfoFailed(PhonerError error) {
        loadingDialog.dismiss();
    }

    /**
     * Recomputes the visibility of the action group and of each floating action button from the
     * selected number, the layout flag and the stored tab.
     */
    private void refreshTabVisibility() {
        updateCallButtonVisibility();
        updateSmsButtonVisibility();
        updateContactsButtonVisibility();
        updatePhoneButtonVisibility();
    }

    /**
     * Fetches the free-number status and hands the granted flag to showFreeNumberLanding.
     */
    private void loadFreeNumberOffer() {
        FreeNumberHelper.fetchNumberStatus(this, true, this::showFreeNumberLanding);
    }

    /**
     * Passes every MainTab id (0 to 5) to PhonerSdk.resetOverlay, the same ids that
     * showOverlayForDialer and hideOverlayInstructions pass to isOverlayShown and
     * markOverlayShown.
     */
    private void resetThemeColors() {
        MainTab[] availableTabs = MainTab.values();
        for (MainTab tab : availableTabs) {
            PhonerSdk.resetOverlay(tab.id);
        }
    }

    /**
     * With no pre-claimed number the alert offers the generic claim path through the country
     * picker.
     */
    private void checkFreeNumberPrompt() {
        promptFreeNumber(null, "");
    }

    /**
     * Success path of retryPurchase: closes the progress dialog, shows the data-plan notice and
     * reloads plans with refreshDataPlans(false).
     */
    private void dismissAndRefreshData(Dialog dialog) {
        dialog.dismiss();
        DialogUtils.showDataPlanNotice(this);
        if (dataFragment != null) {
            dataFragment.refreshDataPlans(false);
        }
    }

    /**
     * Handles any active VoIP Calls
     */
    private void handleVoipCalls() {
        // Starts one VoipCallActivity per active call session, passing its from, to and session
        // id; runs from onEngineReady and on every new intent.
        List<CallSession> activeSessions = CallSession.getActiveSessions();
        for (CallSession session : activeSessions) {
            Intent callIntent = new Intent(this, VoipCallActivity.class);
            callIntent.putExtra("from", session.getFrom());
            callIntent.putExtra("to", session.getTo());
            callIntent.putExtra("sessionId", session.getSessionId());
            startActivity(callIntent);
        }
    }

    /**
     * Bails out when account setup is incomplete, when the loading panel is still showing, or when
     * a pre-claimed number comes with an invalid type. A null pre-claimed number skips the type
     * check. The status fetch is asynchronous and its result goes to onFreeNumberDialogResult.
     */
    private void promptFreeNumber(NumberSearchResponse.Number preClaimedNumber, String preClaimedNumberType) {
        if (!AccountManager.getPreferences().hasCompletedSetup()) {
            return;
        }
        if (binding.loadingPanel.getVisibility() == View.VISIBLE) {
            // loading panel visible, bail
            return;
        }
        if (preClaimedNumber != null) {
            if (!StringUtils.isValidNumberType(preClaimedNumberType)) {
                return;
            }
        }
        FreeNumberHelper.fetchNumberStatus(this, true, (granted) -> {
            onFreeNumberDialogResult(preClaimedNumber, preClaimedNumberType, granted);
        });
    }

    /**
     * The small sms button starts a new message, the contacts button opens the number purchase
     * flow and the phone button opens the number options menu. The action group is made visible
     * first and refreshTabVisibility may hide it again for tabs other than phone and SMS.
     */
    private void setupListeners() {
        binding.smsButton.setOnClickListener(v -> onMessageButtonClick(v));
        binding.contactsButton.setOnClickListener(v -> onNewNumberClick(v));
        binding.phoneButton.setOnClickListener(v -> onCallMenuClick(v));
        binding.actionGroup.setVisibility(View.VISIBLE);
        refreshTabVisibility();
    }

    /**
     * When the free number is active, opens the subscribe wall for the account's number under
     * request code 10001 and clears the SDK's pending purchase. Missing account info skips
     * everything. Called from onDataChanged.
     */
    private void checkPendingNumberPurchase() {
        PhonerObject accountInfo = AccountManager.getCurrentAccount().getAccountInfo();
        if (accountInfo == null) {
            return;
        }
        final boolean isFreeNumberPendingSetup = FreeNumberHelper.isFreeNumberActive();
        if (isFreeNumberPendingSetup) {
            String freeNumber = accountInfo.getString("number", "");
            Intent subscribeIntent = CreateNumberStorePage.createSubscribeWallIntent(this, freeNumber);
            startActivityForResult(subscribeIntent, 10001);
            PhonerSdk.clearPendingPurchase();
        }
    }

    /**
     * Failure path of retryPurchase: the retry dialog calls retryPurchase again, so the check
     * repeats until it succeeds or the user leaves the dialog.
     */
    private void dismissAndRunDialogAction(Dialog dialog, String defaultNumber) {
        dialog.dismiss();
        DialogUtils.showEsimRetryDialog(this, this::retryPurchase, defaultNumber);
    }

    /**
     * Skipped unless ads are enabled. The initialisation callback is empty; the request
     * configuration caps ad content at rating G and sets the child-directed tag to 1, the
     * library's TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE.
     */
    private void initAds() {
        if (!FeatureFlags.adsEnabled) {
            return;
        }
        MobileAds.initialize(this, initializationStatus -> {
        });
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        // only G-rated ads
        builder.setMaxAdContentRating("G");
        builder.setTagForChildDirectedTreatment(1);
        MobileAds.setRequestConfiguration(builder.build());
    }

    /**
     * Returns false whenever Play services are unavailable. A user-resolvable error shows the
     * library's dialog (request code 9000); any other error finishes this activity.
     */
    private boolean checkPlayServices() {
        int resultCode;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if ((resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)) != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Dialog d = googleApiAvailability.getErrorDialog(this, resultCode, 9000);
                if (d != null) {
                    d.show();
                }
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the bottom navigation menu.
     */
    private void buildNavigationMenu() {
        // Item ids are the values onNavItemSelected switches on and setSelectedItemId uses: 0
        // home, 1 phone, 2 message, 3 contacts, 4 share, 5 data. With the same order value the
        // items appear in insertion order, and clearing first lets the menu be rebuilt without
        // duplicates.
        Menu menu = binding.navigationView.getMenu();
        menu.clear();
        // Home-tab layout: home, data (only when data plans are enabled and the device is
        // eligible), phone, message, contacts. SMS-first layout: message, home, contacts, share.
        // With neither flag the menu stays empty.
        if (FeatureFlags.homeTabEnabled) {
            menu.add(0, 0, 0, R.string.home)
                    .setIcon(R.drawable.ic_home_24dp);
            if (FeatureFlags.dataPlansEnabled && EsimHelper.isEligible()) {
                menu.add(0, 5, 0, R.string.data_plans)
                        .setIcon(R.drawable.ic_globe_24dp);
            }
            menu.add(0, 1, 0, R.string.phone)
                    .setIcon(R.drawable.ic_phone_24px);
            menu.add(0, 2, 0, R.string.message)
                    .setIcon(R.drawable.ic_sms_24px);
            menu.add(0, 3, 0, R.string.contacts)
                    .setIcon(R.drawable.ic_contacts_24px);
        } else if (FeatureFlags.smsFirstEnabled) {
            menu.add(0, 2, 0, R.string.message)
                    .setIcon(R.drawable.ic_sms_24px);
            menu.add(0, 0, 0, R.string.home)
                    .setIcon(R.drawable.ic_home_24dp);
            menu.add(0, 3, 0, R.string.contacts)
                    .setIcon(R.drawable.ic_contacts_24px);
            menu.add(0, 4, 0, R.string.share)
                    .setIcon(R.drawable.ic_share_24px);
        }
    }

    /**
     * Copies the pending fields into locals before the asynchronous claim, because
     * onActivityResult clears the fields right after this method returns and the callbacks still
     * need the number. Returns without claiming if no number is pending or the type is blank.
     */
    private void confirmFreeNumber() {
        NumberSearchResponse.Number pendingFreeNumber = this.pendingFreeNumber;
        String selectedType = this.pendingFreeNumberType;
        if (pendingFreeNumber == null || TextHelper.isBlank(selectedType)) {
            return;
        }
        analytics.logEvent("SKEngageConfirmFreeNumber", null);
        FreeNumberHelper.claimFreeNumber(this, pendingFreeNumber, selectedType, object -> {
            onFreeNumberClaimed(pendingFreeNumber, object);
        }, error -> {
            onFreeNumberFailed(pendingFreeNumber, error);
        });
    }

    /**
     * Assumes the dialer fragment exists; it is only called after a delay from onContactCallClick.
     */
    private void pressDialerCall() {
        phoneFragment.pressCallButton();
    }

    /**
     * Builds the client with pending purchases enabled and routes purchase updates to
     * onPurchasesUpdated. Setup completion checks purchases whatever the setup result; a
     * disconnect sets the client to null so later checks are skipped.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases))
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                checkPendingPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient = null;
            }
        });
    }

    /**
     * Scans the dropdown rows for the number and clicks the first match, which runs the item
     * listener from setupNumberDropdown and switches the selection. If no row matches, nothing
     * happens and pendingNumber is kept for onNumberSelectionRefresh to retry.
     */
    private void selectNumber(String number, boolean messageImmediately) {
        for (int i = 0; i < binding.numberList.getCount(); i++) {
            PhonerObject item = (PhonerObject) binding.numberList.getItemAtPosition(i);
            String num = item.getString("number", "");
            if (num.equals(number)) {
                binding.numberList.performItemClick(null, i, -1);
                // When messaging at once, pendingNumber is cleared and the message tab (item 2) is
                // selected.
                if (messageImmediately) {
                    pendingNumber = "";
                    binding.navigationView.setSelectedItemId(2);
                }
                return;
            }
        }
    }

    /**
     * The offer is eligible only when status is granted and both remote flags are on: granted with
     * "freeNumberOfferFirstLaunch" off logs the no-offer event, and the button then opens the
     * picker with no default number and isFreeNumber false. The local firstLaunch hides the static
     * field of the same name.
     */
    private void showFreeNumberLanding(boolean granted) {
        final boolean firstLaunch = RemoteConfig.getBoolean("freeNumberOfferFirstLaunch");
        if (!firstLaunch) {
            analytics.logEvent("NoOfferFreeRemoteConfigOff", null);
        }
        final boolean freeNumberFlow = RemoteConfig.getBoolean("freeNumberFlow");
        final boolean eligible = granted && firstLaunch && freeNumberFlow;
        if (eligible) {
            analytics.logEvent("FreeEligibleUser", null);
        }
        binding.freeNumberLanding.setVisibility(View.VISIBLE);
        binding.landingTitle.setText(getString(R.string.app_lets_you_get_number, getString(R.string.app_name)));
        binding.landingButton.setText(R.string.choose_a_number);
        binding.landingButton.setOnClickListener(v -> onFreeNumberLandingClick(eligible, v));
        analytics.logEvent("ShowSelectNumberLandingPage", null);
    }

    private void hideLoading() {
        binding.loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * An inactive account gets the number actions dialog instead of a call. Otherwise the dialer
     * tab (item 1) is selected, the contact's number is filled in, and call is pressed 200 ms
     * later, after the fragment transaction posted by the tab switch has had time to run.
     */
    private void onContactCallClick(AVContact contact, View view) {
        if (!PhoneFormatter.isAccountActive()) {
            String number = PhoneFormatter.getSelectedNumber();
            DialogUtils.showNumberActions(this, number);
            return;
        }
        binding.navigationView.setSelectedItemId(1);
        String number = contact.getNumber();
        phoneFragment.setNumber(number);
        PhoneFormatter.postDelayed(() -> {
            pressDialerCall();
        }, 200);
        analytics.logEvent("ContactsPageContactCall", null);
    }

    /**
     * Only used in the SMS-first layout. Each fragment's overlays reference views in its binding,
     * so if the binding is not ready the work is queued on the fragment through addPendingRunnable
     * instead of running now.
     */
    private void showOverlaysIfNeeded() {
        if (!FeatureFlags.smsFirstEnabled) {
            return;
        }
        if (messageFragment != null) {
            Runnable onFragmentReady = () -> {
                showMessageOverlays();
            };
            if (messageFragment.binding == null) {
                messageFragment.addPendingRunnable(onFragmentReady);
            } else {
                onFragmentReady.run();
            }
        }
        if (homeFragment != null) {
            Runnable onFragmentReady = () -> {
                showHomeOverlays();
            };
            if (homeFragment.isBindingCleared()) {
                homeFragment.addPendingRunnable(onFragmentReady);
            } else {
                onFragmentReady.run();
            }
        }
    }

    private void collapseNumberDropdown() {
        collapseNumberDropdown(null);
    }

    /**
     * Binds the dropdown views and the adapter, starts with the panel invisible, and wires the
     * header and backdrop taps to toggle it.
     */
    private void setupNumberDropdown() {
        numberDropdownView = binding.numberDropdownView;
        selectedNumberText = binding.selectedNumberText;
        numberDropdownArrow = binding.numberDropdownArrow;
        numberAdapter = new NumberDropdownAdapter(this, this, this);
        binding.dropdownPanel.setVisibility(View.INVISIBLE);
        binding.dropdownPanel.setOnClickListener(v -> {
            onDropdownClose(v);
        });
        numberDropdownView.setOnClickListener(v -> {
            onNumberDropdownClick(v);
        });
        binding.numberList.setAdapter(numberAdapter);
        binding.numberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Runnable refreshList = () -> {
                    if (numberAdapter != null) {
                        numberAdapter.notifyDataSetChanged();
                    }
                };
                // Collapses first and refreshes the list only when the collapse animation ends, so
                // rows do not rebind while the card is still animating.
                MainActivity.this.collapseNumberDropdown(refreshList);
                PhonerObject row = (PhonerObject) parent.getItemAtPosition(position);
                String number = row.getString("number", "");
                // The "choose own number" row clicks the currently selected number's row again, so
                // the list selection moves back to a real number. That nested click re-enters this
                // listener with the selected number and returns early, and then the purchase flow
                // opens.
                if (number.equals(NumberDropdownAdapter.Option.CHOOSE_OWN_NUMBER.getValue())) {
                    // choose number manually
                    String selectedNumber = PhoneFormatter.getSelectedNumber();
                    for (int i = 0; i < binding.numberList.getCount(); i++) {
                        PhonerObject item = (PhonerObject) binding.numberList.getItemAtPosition(i);
                        String num = item.getString("number", "");
                        if (num.equals(selectedNumber)) {
                            // select the currently selected number
                            binding.numberList.performItemClick(null, i, -1);
                            break;
                        }
                    }
                    // open the number purchase flow!
                    analytics.logEvent("NumberDropdownChooseNewNumberTap", null);
                    openNewNumberFlow();
                } else if (number.equals(NumberDropdownAdapter.Option.CLAIM_FREE_NUMBER.getValue())) {
                    analytics.logEvent("NumberDropdownClaimFreeNumber", null);
                    String type = FreeNumberHelper.getNumberToClaim();
                    selectOrClaimNumber(type, true);
                } else {
                    // we selected a number from the user's list
                    analytics.logEvent("NumberDropdownNumberTap", null);
                    // Tapping the already selected number only collapses the dropdown.
                    if (number.equals(PhoneFormatter.getSelectedNumber())) {
                        return;
                    }
                    // switching numbers
                    PhoneFormatter.setSelectedNumber(number);
                    refreshTabVisibility();
                    phoneFragment.updateRecordingIcon();
                    applyThemeColor();
                    messageFragment.updateMessageList(true);
                    selectedNumberText.setText(PhoneFormatter.getDisplayName(number));
                }
            }
        });
        // show the selected number, or select the first available one
        String selectedNumber = PhoneFormatter.getSelectedNumber();
        boolean selectedNumberFound = false;
        if (selectedNumber != null) {
            for (int i = 0; i < binding.numberList.getCount(); i++) {
                PhonerObject item = (PhonerObject) binding.numberList.getItemAtPosition(i);
                final String num = item.getString("number", "");
                if (PhoneFormatter.getSelectedNumber().equals(num)) {
                    selectedNumberText.setText(PhoneFormatter.getDisplayName(PhoneFormatter.getSelectedNumber()));
                    selectedNumberFound = true;
                    break;
                }
            }
            if (!selectedNumberFound) {
                selectedNumberText.setText(PhoneFormatter.getDisplayName(PhoneFormatter.getSelectedNumber()));
            }
        } else {
            if (binding.numberList.getCount() > 0) {
                binding.numberList.performItemClick(null, 0, -1);
            } else {
                // there is no number
                selectedNumberText.setText(R.string.no_number);
            }
        }
        // Fetches the free-number status in the background and passes the granted flag to the
        // adapter when it arrives.
        FreeNumberHelper.fetchNumberStatus(this, true, this::onFreeNumberAdapterUpdate);
    }

    /**
     * Returns if the binding is gone. Animates the card from full size down to 0.8 scale and
     * transparent over 200 ms, fading the scrim from 0.6 to 0; finishCollapse runs at the end,
     * hides the panel and then runs the completion.
     */
    private void collapseNumberDropdown(Runnable completion) {
        if (binding == null) {
            return;
        }
        // initial state
        binding.dropdownCard.setAlpha(1);
        binding.dropdownCard.setScaleY(1f);
        binding.dropdownCard.setScaleX(1f);
        binding.dropdownCard.animate()
                .scaleY(0.8f)
                .scaleX(0.8f)
                .alpha(0)
                .setDuration(200).withEndAction(() -> {
                    finishCollapse(completion);
                });
        // initial state
        binding.dropdownScrim.setAlpha(0.6f);
        binding.dropdownScrim.animate().alpha(0).setDuration(200);
        numberDropdownArrow.setAlpha(0.6f);
        numberDropdownArrow.animate().alpha(1).setDuration(200);
        numberDropdownArrow.setImageResource(R.drawable.ic_expand_more_24px);
    }

    /**
     * An inactive account gets the number actions dialog. The contact's number gets the external
     * address prefix if it lacks it; if it is already a contact of the selected number, its thread
     * opens directly, otherwise the new-message screen opens with the contact filled in.
     */
    private void onContactMessageClick(AVContact contact, View v) {
        if (!PhoneFormatter.isAccountActive()) {
            DialogUtils.showNumberActions(this, PhoneFormatter.getSelectedNumber());
            return;
        }
        String number = contact.getNumber();
        if (!ViewUtils.hasType(number, AddressType.EXTERNAL)) {
            number = AddressType.EXTERNAL.getPrefix() + number;
        }
        boolean isContactOfNumber = com.renrino.phoner.library.ContactLookup.isContactOf(PhoneFormatter.getSelectedNumber(), number);
        if (isContactOfNumber) {
            onNumberSelected(number);
        } else {
            startNewMessage(contact);
        }
        analytics.logEvent("ContactsPageContactMessage", null);
    }

    /**
     * Initialises attribution with the application context and tags the device with the SDK's user
     * id; runs once per process from onCreate.
     */
    private void initSingular() {
        SingularConfig config = new SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET");
        Singular.init(PhonerEngine.getInstance().getApplicationContext(), config);
        Singular.setDeviceCustomUserId(PhonerSdk.getUserId());
    }

    /**
     * On API 20 and up the decor view listener records the insets on every dispatch; on older
     * versions the top and bottom edges of the visible frame are read once here.
     */
    private void setupWindowInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> onApplyInsets(v, insets));
        } else {
            // calculate insets manually
            Rect visibleRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
            systemInsetTop = visibleRect.top;
            systemInsetBottom = visibleRect.bottom;
        }
    }

    /**
     * The adapter gets the granted flag whatever its value, but the alert is shown only when
     * granted is true.
     */
    private void onFreeNumberDialogResult(NumberSearchResponse.Number preClaimedNumber, String preClaimedNumberType,
                                          Boolean granted) {
        numberAdapter.setGranted(granted);
        if (granted) {
            showFreeNumberAlert(preClaimedNumber, preClaimedNumberType);
        }
    }

    private void onMessageButtonClick(View view) {
        startNewMessageFromContacts();
    }

    /**
     * Connects the offerwall SDK with no connect flags; both connection callbacks are empty. Runs
     * on every onCreate, before the login check.
     */
    private void initTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        String tapjoyKey = "YOUR_TAPJOY_SDK_KEY";
        // initialize and connect
        Tapjoy.connect(getApplicationContext(), tapjoyKey, connectFlags,
                new TJConnectListener() {
                    // if connect was successful, this method is called
                    @Override
                    public void onConnectSuccess() {
                    }

                    // if connect failed, this method is called
                    @Override
                    public void onConnectFailure() {
                    }
                });
    }

    /**
     * Tells the intro screen whether the session is signed out.
     */
    private void startAtenIntro() {
        final boolean isSignedOut = !AccountManager.getSession().isSignedIn();
        startActivity(ATenIntroActivity.createIntent(this, isSignedOut));
    }

    private void onNewNumberClick(View v) {
        openNewNumberFlow();
    }

    private void showLoading() {
        binding.loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the loading panel first, then loads the free-number offer at once if remote config is
     * ready, or after it has been fetched and applied.
     */
    private void checkFreeNumberFlow() {
        showFreeNumberLoading();
        if (RemoteConfig.isRemoteConfigReady()) {
            loadFreeNumberOffer();
        } else {
            RemoteConfig.fetchRemoteConfig(this::onFirebaseConfigReady);
        }
    }

    private void copyFreeNumber(NumberSearchResponse.Number number) {
        ShareUtils.copyToClipboard(this, number.number);
    }

    private void onCallMenuClick(View v) {
        showNumberOptions();
    }

    /**
     * Only in the SMS-first layout: shows the loading panel with the wait text and keeps the
     * landing invisible until showFreeNumberLanding reveals it.
     */
    private void showFreeNumberLoading() {
        if (!FeatureFlags.smsFirstEnabled) {
            return;
        }
        binding.loadingPanel.setVisibility(View.VISIBLE);
        binding.landingTitle.setText(getString(R.string.app_lets_you_get_number, getString(R.string.app_name)));
        binding.landingButton.setText(R.string.loading_please_wait);
        binding.freeNumberLanding.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles the whole action group, visible only when the stored tab is PHONE (2) or SMS (3).
     * Stored values are MainTab ids, not menu item ids: selecting menu item 1, the dialer, stores
     * MainTab.PHONE.id, which is 2.
     */
    private void updateCallButtonVisibility() {
        if (binding == null) {
            return;
        }
        final ViewGroup actionGroup = binding.actionGroup;
        final int selectedTabId = AccountManager.getPreferences().getSelectedTab();
        int[] showTabs = { MainTab.PHONE.id, MainTab.SMS.id };
        boolean show = false;
        for (int showTabId : showTabs) {
            if (selectedTabId == showTabId) {
                show = true;
                break;
            }
        }
        if (show) {
            actionGroup.setVisibility(View.VISIBLE);
        } else {
            actionGroup.setVisibility(View.GONE);
        }
    }

    /**
     * When the Play Store is ready, purchases are restored with both results ignored. The success
     * event is logged only while the account is not yet marked as claimed, and the claimed dialog
     * offers to copy the number.
     */
    private void onFreeNumberClaimed(NumberSearchResponse.Number claimedNum, PhonerObject justBoughtNumber) {
        if (DeviceHelper.isPlayStoreReady()) {
            PhonerClient.getPurchaseService().restorePurchases(null, purchase -> {
                // nothing
            }, error -> {
                // nothing
            });
        }
        if (!AccountManager.getCurrentAccount().isFreeNumberClaimed()) {
            analytics.logEvent("SKFreeNumberSuccess", null);
        }
        DialogUtils.showNumberClaimed(this, claimedNum.number, () -> {
            copyFreeNumber(claimedNum);
        });
    }

    /**
     * Returns true only when the button ends up visible. A blank number or the SMS-first layout
     * returns before touching the button; otherwise it is hidden first, so an inactive account
     * leaves it hidden, and it is shown only on the SMS tab.
     */
    private boolean updateSmsButtonVisibility() {
        if (binding == null) {
            return false;
        }
        final String selectedNumber = PhoneFormatter.getSelectedNumber();
        final boolean blankNumber = TextHelper.isBlank(selectedNumber);
        if (blankNumber) {
            return false;
        }
        if (FeatureFlags.smsFirstEnabled) {
            return false;
        }
        final ImageButton smsButton = binding.smsButton;
        smsButton.setVisibility(View.GONE);
        if (!PhoneFormatter.isAccountActive()) {
            return false;
        }
        final int selectedTabId = AccountManager.getPreferences().getSelectedTab();
        int[] showTabs = { MainTab.SMS.id };
        boolean show = false;
        for (int showTabId : showTabs) {
            if (selectedTabId == showTabId) {
                show = true;
                break;
            }
        }
        if (show) {
            smsButton.setVisibility(View.VISIBLE);
        } else {
            smsButton.setVisibility(View.GONE);
            return false;
        }
        return show;
    }

    /**
     * Purchase updates are acted on only while resumed and with response code 0; otherwise the
     * check in onResume picks them up later.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && billingResult.getResponseCode() == 0) {
            checkPendingPurchases();
        }
    }

    /**
     * Same pattern as the sms button: no change for a blank number or the SMS-first layout,
     * otherwise shown only on the stored PHONE tab.
     */
    private boolean updatePhoneButtonVisibility() {
        if (binding == null) {
            return false;
        }
        final String selectedNumber = PhoneFormatter.getSelectedNumber();
        final boolean blankNumber = TextHelper.isBlank(selectedNumber);
        if (blankNumber) {
            return false;
        }
        if (FeatureFlags.smsFirstEnabled) {
            return false;
        }
        final int selectedTabId = AccountManager.getPreferences().getSelectedTab();
        int[] showTabs = { MainTab.PHONE.id };
        boolean show = false;
        for (int showTabId : showTabs) {
            if (selectedTabId == showTabId) {
                show = true;
                break;
            }
        }
        if (show) {
            binding.phoneButton.setVisibility(View.VISIBLE);
        } else {
            binding.phoneButton.setVisibility(View.GONE);
            return false;
        }
        return show;
    }

    /**
     * Logs the failure and shows an error for the number that was being claimed.
     */
    private void onFreeNumberFailed(NumberSearchResponse.Number claimedNum, PhonerError error) {
        analytics.logEvent("SKFreeNumberFailed", null);
        ErrorHandler.showNumberError(this, claimedNum.number, error);
    }

    /**
     * The reverse of the sms and phone buttons: only the SMS-first layout uses this button, shown
     * on the SMS and PHONE tabs and hidden elsewhere.
     */
    private boolean updateContactsButtonVisibility() {
        if (binding == null) {
            return false;
        }
        final String selectedNumber = PhoneFormatter.getSelectedNumber();
        final boolean blankNumber = TextHelper.isBlank(selectedNumber);
        if (blankNumber) {
            return false;
        }
        if (!FeatureFlags.smsFirstEnabled) {
            return false;
        }
        boolean show = false;
        final int selectedTabId = AccountManager.getPreferences().getSelectedTab();
        int[] showTabs = { MainTab.SMS.id, MainTab.PHONE.id };
        for (int showTabId : showTabs) {
            if (selectedTabId == showTabId) {
                show = true;
                break;
            }
        }
        if (show) {
            binding.contactsButton.setVisibility(View.VISIBLE);
        } else {
            binding.contactsButton.setVisibility(View.GONE);
            return false;
        }
        return show;
    }

    /**
     * An eligible user gets the free number type as default and isFreeNumber true; otherwise the
     * picker opens with no default number.
     */
    private void onFreeNumberLandingClick(boolean eligible, View v) {
        final String freeNumber = FreeNumberHelper.getNumberToClaim();
        selectOrClaimNumber(eligible ? freeNumber : null, eligible);
    }

    /**
     * Skipped once the current tab's overlay has been marked shown, and only fragments that
     * provide overlay instructions qualify. Showing is posted to the anchor view so it runs after
     * layout, and prompts are blocked until the overlay closes.
     */
    private void showOverlayForDialer() {
        final boolean alreadyShown = PhonerSdk.isOverlayShown(AccountManager.getPreferences().getSelectedTab());
        if (alreadyShown) {
            return;
        }
        if (currentFragment instanceof OverlayInstructionFragment) {
            OverlayInstructionFragment overlay = (OverlayInstructionFragment) currentFragment;
            binding.overlayAnchor.post(() -> showOverlayInstructions(overlay));
            canShowPrompts = false;
        }
    }

    /**
     * Runs after the contacts permission is granted so the list can load contacts it could not
     * read before.
     */
    private void refreshContacts() {
        if (contactsFragment != null) {
            contactsFragment.refreshContacts();
        }
    }

    /**
     * Returns if the binding is gone. Makes the panel visible, then grows the card from 0.9 scale
     * and transparent to full size with an overshoot, fading the scrim in to 0.6 over 200 ms.
     */
    private void expandNumberDropdown() {
        if (binding == null) {
            return;
        }
        binding.dropdownPanel.setVisibility(View.VISIBLE);
        // initial state
        binding.dropdownCard.setAlpha(0f);
        binding.dropdownCard.setScaleY(0.9f);
        binding.dropdownCard.setScaleX(0.9f);
        binding.dropdownCard.animate()
                .scaleY(1f)
                .scaleX(1f)
                .alpha(1)
                .setInterpolator(new OvershootInterpolator())
                .setDuration(200);
        // initial state
        binding.dropdownScrim.setAlpha(0f);
        binding.dropdownScrim.animate().alpha(0.6f).setDuration(200);
        numberDropdownArrow.setAlpha(0.6f);
        numberDropdownArrow.animate().alpha(1).setDuration(200);
        numberDropdownArrow.setImageResource(R.drawable.ic_expand_less_24px);
    }

    /**
     * Replaces the message fragment's instructions with two steps: the new chat button, then the
     * phone numbers anchor. It needs the fragment's binding, which showOverlaysIfNeeded waits for.
     */
    private void showMessageOverlays() {
        messageFragment.clearInstructions();
        messageFragment.addInstruction(new OverlayInstructionFragment.OverlayInstruction(getString(R.string.overlay_create_message_title), getString(R.string.overlay_create_message_body), messageFragment.binding.newChatButton));
        messageFragment.addInstruction(new OverlayInstructionFragment.OverlayInstruction(getString(R.string.overlay_phone_numbers_title), getString(R.string.overlay_phone_numbers_body), binding.phoneNumbersAnchor));
    }

    private void openMessageThread(String number) {
        openMessageThreadChecked(number, false);
    }

    /**
     * Unmatched ids fall back to the home fragment in the home-tab layout, otherwise to the
     * message fragment. Each case stores its MainTab id, which the button visibility checks and
     * the saved tab read later.
     */
    private boolean onNavItemSelected(MenuItem item) {
        Fragment selectedFragment = FeatureFlags.homeTabEnabled ? homeFragment : messageFragment;
        switch (item.getItemId()) {
            case 0:
                analytics.logEvent("Home", null);
                AccountManager.getPreferences().setSelectedTab(MainTab.HOME.id);
                selectedFragment = homeFragment;
                break;
            case 3:
                analytics.logEvent("Contacts", null);
                AccountManager.getPreferences().setSelectedTab(MainTab.CONTACTS.id);
                selectedFragment = contactsFragment;
                break;
            case 2:
                analytics.logEvent("Inbox", null);
                AccountManager.getPreferences().setSelectedTab(MainTab.SMS.id);
                selectedFragment = messageFragment;
                break;
            case 1:
                analytics.logEvent("Dialer", null);
                AccountManager.getPreferences().setSelectedTab(MainTab.PHONE.id);
                selectedFragment = phoneFragment;
                // The permission request happens only on the first dialer selection in the
                // process; a grant reloads the contacts list.
                if (!contactsPermissionAsked) {
                    contactsPermissionAsked = true;
                    requestPermission(getString(R.string.permission_request_contacts), "android.permission.READ_CONTACTS", () -> {
                        refreshContacts();
                    });
                }
                break;
            case 4:
                AccountManager.getPreferences().setSelectedTab(MainTab.SHARE.id);
                selectedFragment = shareFragment;
                break;
            case 5:
                AccountManager.getPreferences().setSelectedTab(MainTab.DATA.id);
                selectedFragment = dataFragment;
                break;
        }

        // Hides the previous fragment and shows the new one. commitAllowingStateLoss avoids the
        // exception a plain commit throws after state has been saved. The dropdown is closed and
        // the buttons and overlays refreshed; returning true marks the item as selected.
        FragmentTransaction transaction = this.getSupportFragmentManager()
                .beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        transaction.show(selectedFragment)
                .commitAllowingStateLoss();
        currentFragment = selectedFragment;
        if (binding.dropdownPanel.getVisibility() == View.VISIBLE) {
            collapseNumberDropdown();
        }
        refreshTabVisibility();
        showOverlayForDialer();
        return true;
    }

    /**
     * Open a message thread for the specified phone number
     */
    private void openMessageThreadChecked(String number, boolean animate) {
        // The thread is opened from the selected number to the given number; the animate flag
        // comes from the new-message result's checkReview extra.
        Intent intent = MessageThreadActivity.createIntent(this, PhoneFormatter.getSelectedNumber(), number, animate);
        startActivity(intent);
        onActivityLaunched();
    }

    /**
     * Replaces the home fragment's instructions with two steps: the premium number button, then
     * the credits anchor.
     */
    private void showHomeOverlays() {
        homeFragment.clearInstructions();
        homeFragment.addInstruction(new OverlayInstructionFragment.OverlayInstruction(getString(R.string.overlay_get_new_numbers_title), getString(R.string.overlay_get_new_numbers_body), homeFragment.getBinding().getPremiumNumberButton));
        final View creditAnchor;
        // Premium, non-anonymous sessions anchor the credits overlay to the credit balance.
        if (AccountManager.getSession().hasPremium() && !AccountManager.getSession().isAnonymous()) {
            creditAnchor = homeFragment.getBinding().creditsText;
        } else {
            creditAnchor = homeFragment.getBinding().primaryButton;
        }
        homeFragment.addInstruction(new OverlayInstructionFragment.OverlayInstruction(getString(R.string.overlay_get_credits_title), getString(R.string.overlay_get_credits_body), creditAnchor));
    }

    /**
     * The empty state array matches any state, and the first matching entry wins, so checked items
     * take the number colour and all others take dark grey; the same list tints icons and labels.
     */
    private void applyNavTint(int color) {
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        int[] colors = {color, PhoneFormatter.getColor(android.R.color.darker_gray)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        binding.navigationView.setItemIconTintList(colorStateList);
        binding.navigationView.setItemTextColor(colorStateList);
    }

    private void onDropdownClose(View v) {
        collapseNumberDropdown();
    }

    /**
     * Removing a null entry shifts the list left, so the index steps back one to avoid skipping
     * the next view. Each theme-aware type takes the colour on a different property: image tint,
     * colour filter, text colour, card background or compound drawable tint.
     */
    private void applyThemeToViews(int color) {
        for (int i = 0; i < themeAwareViews.size(); i++) {
            View view = themeAwareViews.get(i);
            if (view == null) {
                themeAwareViews.remove(i);
                i--;
                continue;
            }
            if (view instanceof ThemeAwareImageView) {
                ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
            } else if (view instanceof ThemeAwareImageButton) {
                ((ImageButton) view).setColorFilter(color);
            } else if (view instanceof ThemeAwareButton) {
                ((TextView) view).setTextColor(ColorStateList.valueOf(color));
            } else if (view instanceof ThemeAwareTextView) {
                ColorStateList stateList = DialogUtils.getColorStateList(color);
                ((TextView) view).setTextColor(stateList);
            } else if (view instanceof ThemeAwareCardView) {
                ((CardView) view).setCardBackgroundColor(color);
            } else if (view instanceof ThemeAwareDrawableTextView) {
                TextViewCompat.setCompoundDrawableTintList((TextView) view, ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * The panel is set to INVISIBLE, which onNumberDropdownClick and onBackPressed treat as closed
     * because they only test for VISIBLE.
     */
    private void finishCollapse(Runnable completion) {
        binding.dropdownScrim.setAlpha(0);
        numberDropdownArrow.setImageResource(R.drawable.ic_expand_more_24px);
        numberDropdownArrow.setAlpha(1);
        binding.dropdownPanel.setVisibility(View.INVISIBLE);
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Driven by the notification unread count, not by messages: a badge without a number appears
     * on the home item (0) together with the home fragment's progress indicator. Runs on every
     * onResume.
     */
    private void updateUnreadBadge() {
        final int unreadCount = AccountManager.getNotifications().getUnreadCount();
        if (unreadCount > 0) {
            binding.navigationView.getOrCreateBadge(0);
            homeFragment.setProgressVisibility(View.VISIBLE);
        } else {
            binding.navigationView.removeBadge(0);
            homeFragment.setProgressVisibility(View.GONE);
        }
    }

    /**
     * Toggles the dropdown; only opening is logged.
     */
    private void onNumberDropdownClick(View v) {
        if (binding.dropdownPanel.getVisibility() == View.VISIBLE) {
            collapseNumberDropdown();
        } else {
            analytics.logEvent("NumberDropdownTap", null);
            expandNumberDropdown();
        }
    }

    /**
     * On success, switches to the data tab (item 5), reloads plans with true and scrolls to the
     * top; the success dialog appears only when the result says it was a new purchase.
     * activatePlan uses the same launcher, so activating a plan also lands here.
     */
    private void onPurchaseResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            binding.navigationView.setSelectedItemId(5);
            if (dataFragment != null) {
                dataFragment.refreshDataPlans(true);
                dataFragment.scrollToTop();
            }
            Intent data = result.getData();
            if (data != null && data.getBooleanExtra("newPurchase", false)) {
                DialogUtils.showPurchaseSuccess(this);
            }
        }
    }

    /**
     * The adapter may not exist yet when the status arrives, hence the null check.
     */
    private void onFreeNumberAdapterUpdate(Boolean granted) {
        if (numberAdapter != null) {
            numberAdapter.setGranted(granted);
        }
    }

    /**
     * Result code 0 is RESULT_CANCELED, meaning no restore happened; the generic error dialog uses
     * the delete red colour for its button.
     */
    private void onRestoreResult(ActivityResult result) {
        if (result.getResultCode() == 0) {
            // show generic error
            DialogUtils.showRestoreError(this, getString(R.string.error_restore_purchase_message),
                    getString(R.string.error_no_purchases_found), null, null,
                    getString(R.string.dismiss), ResourcesCompat.getColor(getResources(),
                            R.color.red_delete, getTheme()));
        }
    }

    /**
     * Records the insets, then hands them to the view's default handling so the layout still
     * applies them.
     */
    private WindowInsets onApplyInsets(View view, WindowInsets insets) {
        systemInsetTop = insets.getSystemWindowInsetTop();
        systemInsetBottom = insets.getSystemWindowInsetBottom();
        return view.onApplyWindowInsets(insets);
    }

    /**
     * Other result codes are ignored. After logout the login screen is started and this activity
     * finished, so back does not return to it.
     */
    private void onSettingsResult(ActivityResult result) {
        switch (result.getResultCode()) {
            // Result code 100 logs out and goes to the login screen. 101 (purchases restored) logs in
            // with the receipt.
            case 100:
                // close the session
                PhonerApplication.getInstance().getComponent().logout();
                // force the login screen
                Intent loginIntent = SignupOrLoginActivity.createLoginIntent(this);
                startActivity(loginIntent);
                finish();
                break;
            case 101:
                Intent signupIntent = SignupOrLoginActivity.createReceiptLoginIntent(this);
                signupLauncher.launch(signupIntent);
                break;
        }
    }

    /**
     * Applies the fetched config whether or not the fetch succeeded, then loads the offer.
     */
    private void onFirebaseConfigReady(Boolean success) {
        Logger.info("Wait for Firebase Config");
        RemoteConfig.applyFetchedConfig();
        loadFreeNumberOffer();
    }

    /**
     * Opens the country picker with the free number type as default and isFreeNumber true.
     */
    private void claimFreeNumber() {
        final String numType = FreeNumberHelper.getNumberToClaim();
        analytics.logEvent("GetFreeNumberClaimNumber", null);
        openCountryPicker(numType, true, false);
    }

    /**
     * Marks the overlay shown for the stored tab so showOverlayForDialer skips it next time, and
     * re-enables prompts.
     */
    private void hideOverlayInstructions() {
        binding.overlayInstructions.setVisibility(View.GONE);
        PhonerSdk.markOverlayShown(AccountManager.getPreferences().getSelectedTab());
        canShowPrompts = true;
    }

    /**
     * Stores the number and type, then opens ID verification under request code 7; a successful
     * result claims the number in confirmFreeNumber.
     */
    private void verifyFreeNumber(NumberSearchResponse.Number claimedNum, String selectedType) {
        analytics.logEvent("GetFreeNumberClaimNumber", null);
        pendingFreeNumber = claimedNum;
        pendingFreeNumberType = selectedType;
        // ask the user to verify their number
        Intent intent = NumberVerificationActivity.createFreeNumberIntent(this, true);
        startActivityForResult(intent, 7);
        onActivityLaunched();
    }

    /**
     * The close callback hides the overlay and marks it shown; the recorded insets let the
     * instructions avoid the system bars.
     */
    private void showOverlayInstructions(OverlayInstructionFragment overlay) {
        binding.overlayInstructions.setVisibility(View.VISIBLE);
        overlay.startOverlayInstructions(binding.overlayAnchor, () -> {
            hideOverlayInstructions();
        }, systemInsetTop, systemInsetBottom);
    }

    private void declineFreeNumber() {
        analytics.logEvent("GetFreeNumberNoThanks", null);
    }

    /**
     * Skipped while overlay instructions are visible. Without a pre-claimed number, Next opens the
     * country picker; with one, Next starts ID verification for that number. Any previous dialog
     * is closed even when prompts are blocked, in which case freeNumberDialog stays null.
     */
    private void showFreeNumberAlert(NumberSearchResponse.Number claimedNum, String selectedType) {
        if (binding.overlayInstructions.getVisibility() == View.VISIBLE) {
            return;
        }
        int color = ColorUtils.getDefaultColor();
        String offeredNumber = "";
        final boolean freeNumberFlow = RemoteConfig.getBoolean("freeNumberFlow");
        Runnable onNextClick = () -> {
            claimFreeNumber();
        };
        if (claimedNum != null) {
            offeredNumber = claimedNum.number;
            onNextClick = () -> {
                verifyFreeNumber(claimedNum, selectedType);
            };
        }
        analytics.logEvent("GetFreeNumberAlertShown", null);
        if (freeNumberDialog != null) {
            freeNumberDialog.dismiss();
            freeNumberDialog = null;
        }
        if (canShowPrompts) {
            freeNumberDialog = DialogUtils.showFreeNumberOffer(this, offeredNumber, freeNumberFlow, onNextClick, this::declineFreeNumber, color);
        }
    }

    private void onFreeNumberStatusRefreshed(Boolean granted) {
        if (numberAdapter != null) {
            numberAdapter.setGranted(granted);
        }
    }

    /**
     * The number is captured before the request, and the progress dialog is assigned before the
     * request starts so both callbacks can dismiss it.
     */
    private void openRenewFlow() {
        final String selectedNumber = PhoneFormatter.getSelectedNumber();
        loadingDialog = DialogUtils.showProgress(this);
        ErrorHandler.getInstance().getRenewalInfo(this, info -> {
                    onRenewalInfoLoaded(selectedNumber, info);
                }, error -> {
                    onRenewalInfoFailed(error);
                }
        );
    }

    private void copyNumber(String number) {
        ShareUtils.copyToClipboard(this, number);
    }

    /**
     * Passes an empty, non-null contact, so the "otherContact" extra is always set on this path.
     */
    private void startNewMessageFromContacts() {
        startNewMessage(new AVContact());
    }

    /**
     * Rebinds the home fragment's view state from the synced data.
     */
    @Override
    public void onEngineSynced() {
        Logger.info("Engine Synced");
        homeFragment.bindViewState();
    }

    @Override
    public void onEngineConnecting() {
        Logger.info("Engine Connecting");
    }

    @Override
    public void onEngineSyncing() {
        Logger.info("Engine Syncing");
    }

    /**
     * Opens the system contacts app's insert screen.
     */
    @Override
    public void onAddContact() {
        analytics.logEvent("ContactsPageAddNewContactTap", null);
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        startActivity(intent);
    }

    /**
     * In the SMS-first layout anonymous sessions are kept out of the store; in the other layout
     * anyone may open it.
     */
    @Override
    public void onStoreClick() {
        if (FeatureFlags.smsFirstEnabled) {
            if (AccountManager.getSession().isAnonymous()) {
                return;
            }
        }
        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    @Override
    public void onNewChatRequested() {
        startNewMessageFromContacts();
    }

    @Override
    public void onSignupClick() {
        startActivity(SignupOrLoginActivity.createSignupIntent(this));
    }

    /**
     * Goes through the launcher so that logout and receipt-restore results reach onSettingsResult.
     */
    @Override
    public void onSettingsPressed() {
        Intent intent = new Intent(this, GeneralSettingsActivity.class);
        settingsLauncher.launch(intent);
    }

    /**
     * The address comes from remote config, with a built-in default when the key is missing.
     */
    @Override
    public void openFaq() {
        startActivity(WebViewerActivity.createIntent(this,
                RemoteConfig.getString("dataPlanFAQsURL", "https://renrino.zendesk.com/hc/en-us/categories/4408686103959-Phoner-eSIM")));
    }

    @Override
    public void onDataPlanHowItWorksClick() {
        startActivity(WebViewerActivity.createIntent(this,
                RemoteConfig.getString("dataPlanHowItWorksURL", "https://phonerapp.com/esim/how-it-works/?mobile=true")));
    }

    /**
     * Closes every dialog, including any earlier contact dialog, before showing a new one. The
     * call button has a listener only when native calling is enabled; the message button is always
     * wired.
     */
    @Override
    public void onContactPicked(Uri img, AVContact contact, int id) {
        DialogUtils.dismissAllDialogs(this);
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
        }
        View.OnClickListener callClickListener = FeatureFlags.mainTabNativeCallEnabled ?
                (View view) -> this.onContactCallClick(contact, view)
                : null;
        View.OnClickListener smsClickListener = (View view) -> this.onContactMessageClick(contact, view);
        analytics.logEvent("ContactsPageContactTap", null);
        contactDialog = DialogUtils.showContactDialog(this, this.getLayoutInflater(), null,
                callClickListener, smsClickListener, contact.getName(),
                this.getString(R.string.call), this.getString(R.string.message), R.drawable.ic_phone_24px, R.drawable.ic_sms_24px);
    }

    @Override
    public void onEngineConnected() {
        Logger.info("Engine Connected");
    }

    /**
     * Opens a web page listing eSIM-capable devices, its address taken from remote config with a
     * default.
     */
    @Override
    public void checkDeviceStatus() {
        startActivity(WebViewerActivity.createIntent(this,
                RemoteConfig.getString("dataPlanESIMCapableDevicesURL", "https://renrino.zendesk.com/hc/en-us/articles/4409004298775-List-of-eSIM-supported-devices")));
    }

    @Override
    public void onRateAppClick() {
        BuildUtils.openPlayStore(this);
    }

    /**
     * Pinning the intent to the Play Store package makes the store app open the listing instead of
     * a browser or a chooser.
     */
    @Override
    public void onFreeVpnClick() {
        analytics.logEvent("FreeVPNTap", null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renrino.avvpn"));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    @Override
    public void openSupport() {
        ShareUtils.openSupportEmail(this);
    }

    @Override
    public void onEmailSupportClick() {
        startActivity(Intent.createChooser(ShareUtils.createShareIntent(this), getString(R.string.email_support)));
    }

    /**
     * Does nothing without a selected number; otherwise the number's colour tints the navigation
     * bar and every registered theme-aware view.
     */
    protected void applyThemeColor() {
        final String selectedNumber = PhoneFormatter.getSelectedNumber();
        if (selectedNumber == null) {
            // nothing to color
            return;
        }
        int color = ColorUtils.getNumberColor(selectedNumber);
        applyNavTint(color);
        applyThemeToViews(color);
    }

    @Override
    public void startIntro() {
        startAtenIntro();
    }

    @Override
    public void openReadMore() {
        startActivity(WebViewerActivity.createIntent(this,
                RemoteConfig.getString("dataPlanIncorrectAccountReadMoreURL", "https://renrino.zendesk.com/hc/en-us/articles/4409250505111")));
    }

    @Override
    public void onContactsTabClick() {
        binding.navigationView.setSelectedItemId(3);
    }

    /**
     * Opens plan details for a new purchase; the result reaches onPurchaseResult.
     */
    @Override
    public void purchaseProduct(PhonerProduct plan) {
        Intent intent = DataPlanDetailsActivity.createNewPlanIntent(this, plan, "", 0);
        purchaseLauncher.launch(intent);
    }

    @Override
    public void onNumberSettingsClick(String number) {
        openNumberSettings(number);
    }

    @Override
    public void onNoInternetChanged(boolean connected) {
        if (dataFragment != null) {
            dataFragment.updateNoInternetState(connected);
        }
    }

    @Override
    public void openGuide() {
        startActivity(DataPlanTroubleshootGuideActivity.createIntent(this));
    }

    @Override
    public void openSeeHistory() {
        startActivity(DataPlanArchiveHistoryActivity.createIntent(this));
    }

    /**
     * Opens the existing plan's details through the purchase launcher, so a successful result also
     * switches to the data tab.
     */
    @Override
    public void activatePlan(SimPlan simPlan) {
        Intent intent = DataPlanDetailsActivity.createExistingPlanIntent(this, simPlan);
        purchaseLauncher.launch(intent);
    }

    /**
     * Shows a progress dialog while the eSIM account is checked; success refreshes plans and
     * failure offers a retry dialog carrying the default number.
     */
    @Override
    public void retryPurchase() {
        Dialog dialog = DialogUtils.showProgress(this);
        EsimHelper.checkAccount(this, () -> {
            dismissAndRefreshData(dialog);
        }, (defaultNumber) -> {
            dismissAndRunDialogAction(dialog, defaultNumber);
        });
    }

    /**
     * Opens the country picker as a paid purchase, with defaultNumber preselected;
     * openNewNumberFlow passes null.
     */
    @Override
    public void onSelectNumber(String defaultNumber) {
        selectOrClaimNumber(defaultNumber, false);
    }

    /**
     * Dispatches on request code: 42357 contact picker, 43356 message list, 105 number settings, 1
     * number purchase, 10000 and 10001 upgrade or subscribe wall, 42358 new message, 8 credits, 7
     * ID verification.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 42357) {
            if (resultCode == RESULT_OK) {
                // A successful contact pick fills the dialer and shows its delete button; data is
                // expected to be non-null with RESULT_OK.
                String phoneNumber = data.getStringExtra("PhoneNumber");
                phoneFragment.setNumber(phoneNumber);
                phoneFragment.animateDeleteButton(true);
            }
        } else if (requestCode == 43356) {
            // The message list refresh receives true when the result is anything other than
            // RESULT_OK.
            messageFragment.updateMessageList(resultCode != RESULT_OK);
        } else if (requestCode == 105) {
            if (resultCode == 1000) {
                selectNumber(PhoneFormatter.getSelectedNumber(), false);
            } else if (resultCode == 1001) {
                refreshTabVisibility();
            } else if (resultCode == 51) {
                openNewNumberFlow();
            }
        } else if (requestCode == 1) {
            // coming from GetNumber flow, should "select" the new number
            if (data != null) {
                // we have a number!
                String selectedNumberString = data.getStringExtra("numberPurchasedSuccess");
                // Stored before selection: if the new number is not in the list yet,
                // onNumberSelectionRefresh selects it after refreshNumbers updates the list; if it
                // is found, selectNumber clears it and switches to messages.
                pendingNumber = selectedNumberString;
                if (selectedNumberString != null) {
                    selectNumber(selectedNumberString, true);
                    PhonerSdk.refreshNumbers();
                    hideLoadingPanel();
                    FreeNumberHelper.fetchNumberStatus(this, true, this::onFreeNumberStatusRefreshed);
                    // A free, auto-purchased number requests an ad with both results ignored, and
                    // shows the claimed dialog only when prompts are allowed.
                    final boolean isAutoPurchase = data.getBooleanExtra("isFreeNumber", false);
                    if (isAutoPurchase) {
                        PhonerClient.getAdService().requestAd(null, false, response -> {
                            // ignore
                        }, error -> {
                            // ignore error
                        });
                        if (canShowPrompts) {
                            DialogUtils.showNumberClaimed(this, selectedNumberString, () -> {
                                copyNumber(selectedNumberString);
                            });
                        }
                    }
                    if (!isAutoPurchase && AccountManager.getSession().isEligibleForPremium()) {
                        // free user purchased a premium number, log this event
                        analytics.logEvent("FreeUserBuyPremiumNumber", null);
                    }
                    // Returns here so hideLoadingPanel, already called above, does not run again.
                    return;
                }
                // failure (user went back or number was not found)
                NumberSearchResponse.Number cancelledNumber = data.getParcelableExtra("numberPurchasedCancel");
                String numberType = data.getStringExtra("numberType");
                if (cancelledNumber != null && numberType != null) {
                    // the user was presented with a free number on the last screen and went back
                    // re-present it again
                    promptFreeNumber(cancelledNumber, numberType);
                }
            }
            // Reached when there is no data or no purchased number, so the loading panel still
            // closes after a cancelled or failed flow.
            hideLoadingPanel();
        } else if (requestCode == 10001 || requestCode == 10000) {
            if (data != null) {
                String purchaseSuccessNumber = data.getStringExtra("numberPurchasedSuccess");
                final boolean isFreeNumber = data.getBooleanExtra("isFreeNumber", false);
                if (purchaseSuccessNumber != null && isFreeNumber) {
                    collapseNumberDropdown();
                    DialogUtils.showFreeNumberSuccess(this, purchaseSuccessNumber);
                    ErrorHandler.getInstance().getRenewalInfo(this, product -> {
                        // ignore
                    }, error -> {
                        // ignore error
                    });
                    String event = "";
                    if (requestCode == 10000) {
                        event = "FreeUserDropdownBannerUpgradeSuccess";
                    }
                    if (TextHelper.isNotBlank(event)) {
                        analytics.logEvent(event, null);
                    }
                }
            }
        } else if (requestCode == 42358) {
            // The new-message screen returns the other party's number, and its checkReview flag
            // becomes the thread's animate argument.
            if (resultCode == RESULT_OK && data != null) {
                String otherNumber = data.getStringExtra("otherNumber");
                final boolean checkReview = data.getBooleanExtra("checkReview", false);
                openMessageThreadChecked(otherNumber, checkReview);
            }
        } else if (requestCode == 8) {
            // Result 50 from the credits screen opens the store, subject to the store's own
            // anonymous check.
            if (resultCode == 50) {
                onStoreClick();
            }
        } else if (requestCode == 7) {
            // Only a successful verification claims the number; the pending fields are cleared
            // either way, after confirmFreeNumber has copied them.
            if (resultCode == RESULT_OK) {
                analytics.logEvent("GetFreeNumberIdVerified", null);
                confirmFreeNumber();
            }
            pendingFreeNumber = null;
            pendingFreeNumberType = "";
        }
    }

    /**
     * Back first closes an open dropdown; otherwise it shows the home screen without calling
     * super, so this activity is not finished and stays in the task.
     */
    @Override
    public void onBackPressed() {
        if (binding.dropdownPanel.getVisibility() == View.VISIBLE) {
            collapseNumberDropdown();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    /**
     * Singletons are initialised before anything reads the session. A user who is not logged in is
     * sent to signup when new and to login otherwise, and the method returns before any view or
     * receiver setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager.init();
        // initialize the PhoneFormatter singleton
        PhoneFormatter.initialize();
        initTapjoy();
        if (FeatureFlags.smsFirstEnabled) {
            PhonerSdk.settings.setEnabled(true);
        }
        if (!PhonerSdk.isLoggedIn()) {
            // force login screen
            startActivity(AccountManager.getPreferences().isNewUser() ?
                    SignupOrLoginActivity.createSignupIntent(this) :
                    SignupOrLoginActivity.createLoginIntent(this));
            finish();
            return;
        }
        PhonerApplication.getInstance().getComponent().register(this);
        // Reads the session's auth token on a background thread, mapping an empty token to null.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String authToken = AccountManager.getSession().getAuthToken();
                if (!authToken.equals("")) {
                    return authToken;
                } else {
                    return null;
                }
            }
        }.execute();
        binding = MainBinding.inflate(this.getLayoutInflater());
        setContentView(binding.getRoot());
        final FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The fragments are looked up by tag and all hidden at once; later navigation selections
        // show one at a time.
        phoneFragment =
                (PhoneDialFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_phone));
        messageFragment =
                (MessageListFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_messages));
        homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_home));
        contactsFragment = (ContactsListFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_contacts));
        shareFragment = (ShareFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_share));
        dataFragment = (DataFragment) fragmentManager.findFragmentByTag(getString(R.string.fragment_tag_data));
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // hide these others
        transaction.hide(phoneFragment)
                .hide(messageFragment)
                .hide(homeFragment)
                .hide(contactsFragment)
                .hide(shareFragment)
                .hide(dataFragment)
                .commit();
        // Process-wide setup runs only on the first launch, and only if nothing is queued for
        // onResume.
        if (firstLaunch && pendingOnResume.isEmpty()) {
            firstLaunch = false;
            initSingular();
            // init ads
            initAds();
            // this code should run only once per app process
            Logger.init();
        }
        setupWindowInsets();
        // The free-number loading panel covers the screen until setup completes.
        if (!PhonerSdk.isSetupComplete()) {
            showFreeNumberLoading();
        }
        buildNavigationMenu();
        AccountManager.getInstance().syncAccount();
        PhonerSdk.refreshNumbers();
        IntentFilter unreadFilter = new IntentFilter("com.renrino.phoner.totalUnread");
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadReceiver, unreadFilter);
        final boolean hasSetupAccount = AccountManager.getPreferences().hasCompletedSetup();
        // With setup complete the engine-ready path runs at once; otherwise the action buttons are
        // hidden and the loading overlay stays until onEngineReady or a hide broadcast.
        if (hasSetupAccount) {
            onEngineReady();
        } else {
            // hide the actions but otherwise allow drawing the layout
            binding.actionGroup.setVisibility(View.GONE);
            showLoading();
        }
    }

    /**
     * Undoes onCreate's registrations, ends the billing connection and closes dialogs still on
     * screen so their windows are not leaked.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // remove session listener
        PhonerApplication.getInstance().getComponent().unregister(this);
        // remove broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadReceiver);
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // dismiss any open dialogs
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent may carry fresh VoIP sessions, so active calls are checked again.
        handleVoipCalls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter showLoadingFilter = new IntentFilter("com.renrino.phoner.showLoading");
        IntentFilter hideLoadingFilter = new IntentFilter("com.renrino.phoner.hideLoading");
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, showLoadingFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, hideLoadingFilter);
        // Play services and pending purchases are checked on every resume. The service start is
        // tried until startService returns a component, and any exception is swallowed so the
        // screen still resumes, for example when the system refuses a background start.
        checkPlayServices();
        checkPendingPurchases();
        if (!serviceStarted) {
            try {
                if (startService(new Intent(this, PhonerService.class)) != null) {
                    serviceStarted = true;
                }
            } catch (Exception e) {
                // fail gracefully
            }
        }
        // Runs every queued task before the unread badge updates.
        while (!pendingOnResume.isEmpty()) {
            pendingOnResume.remove().run();
        }
        updateUnreadBadge();
    }

    @Override
    protected void onStart() {
        // Pushed before super.onStart and popped before super.onStop; onDataChanged reacts to this
        // key reaching the value 1.
        PhonerEngine.getInstance().getStateStack().push("activityStartedStack", this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        PhonerEngine.getInstance().getStateStack().pop("activityStartedStack", this);
        super.onStop();
    }

    /**
     * Dismisses the options menu, then requires exactly one non-null label and compares it with
     * the same string resources showNumberOptions used; unknown labels do nothing.
     */
    @Override
    public void onBuyClick(String... extras) {
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        if (extras == null || extras.length != 1) {
            return;
        }
        if (extras[0] == null) {
            return;
        }
        String selected = extras[0];
        if (selected.equals(getString(R.string.new_message))) {
            startNewMessageFromContacts();
        } else if (selected.equals(getString(R.string.extend_expiry))) {
            openRenewFlow();
        } else if (selected.equals(getString(R.string.number_settings))) {
            openNumberSettings(PhoneFormatter.getSelectedNumber());
        }
    }

    /**
     * Request code 8: a result of 50 from this screen opens the store.
     */
    @Override
    public void onBuyCreditsClick() {
        Intent intent = new Intent(this, BuyCreditsActivity.class);
        startActivityForResult(intent, 8);
    }

    @Override
    public void registerThemeAwareViews(View view) {
        this.themeAwareViews.add(view);
    }

    /**
     * A non-empty pendingNumber is retried through selectNumber; otherwise the header text,
     * colours and message list are refreshed for the current selection.
     */
    @Override
    public void onNumberSelectionRefresh() {
        if (pendingNumber != null && !pendingNumber.isEmpty()) {
            selectNumber(pendingNumber, true);
        } else {
            selectedNumberText.setText(PhoneFormatter.getDisplayName(
                    PhoneFormatter.getSelectedNumber()));
            applyThemeColor();
            messageFragment.updateMessageList(true);
        }
    }

    @Override
    public void onEngineDisconnected() {
        Logger.info("Engine Disconnected");
    }

    /**
     * Blank numbers are ignored; others open their message thread without animation.
     */
    @Override
    public void onNumberSelected(String number) {
        if (TextHelper.isNotBlank(number)) {
            openMessageThread(number);
        }
    }

    /**
     * An empty country code opens the country picker; otherwise the plan picker opens for that
     * country with an empty plan list.
     */
    @Override
    public void onClickGetDataPlans(String iso) {
        Intent purchaseIntent = iso.isEmpty() ? PurchasePlanPickCountryActivity.createIntent(this)
                : PurchasePlanPickPlanActivity.createIntent(this,
                Collections.emptyList(), iso, true);
        purchaseLauncher.launch(purchaseIntent);
    }

    @Override
    public void onSupportSettingsClick() {
        startActivity(new Intent(this, SupportSettingsActivity.class));
    }

    public void openNewNumberFlow() {
        onSelectNumber(null);
    }

    /**
     * Request code 10000 is what onActivityResult uses to log the banner upgrade success.
     */
    @Override
    public void onUpgradeBannerClick(String number) {
        analytics.logEvent("FreeUserDropdownBannerUpgrade", null);
        Intent intent = CreateNumberStorePage.createRenewIntent(this, number);
        startActivityForResult(intent, 10000);
    }

    @Override
    public void onSessionRequested() {
        PhonerSdk.startSession();
    }

    /**
     * Always passes skipIdCheck false, so the picker runs its ID check.
     */
    public void selectOrClaimNumber(String defaultNumber, boolean isFreeNumber) {
        openCountryPicker(defaultNumber, isFreeNumber, false);
    }

    /**
     * Tab ids stored in preferences. They differ from navigation menu item ids: PHONE is 2 here
     * but menu item 1, and TabSelector in onEngineReady maps each tab to its menu id.
     */
    private enum MainTab {
        HOME(0),
        CONTACTS(1),
        PHONE(2),
        SMS(3),
        SHARE(4),
        DATA(5);

        /**
         * Filled in the static block rather than the constructor, because enum constants are built
         * before this static field is initialised.
         */
        private static final HashMap<Integer, MainTab> tabsById = new HashMap<>();

        static {
            // populate tab id index
            MainTab[] values = values();
            for (MainTab tab : values) {
                tabsById.put(tab.id, tab);
            }
        }

        private final int id;

        MainTab(int id) {
            this.id = id;
        }

        /**
         * Unknown ids fall back to the given default; a saved id of 9 resolves to defaultTab.
         */
        private static MainTab fromId(int id, MainTab defaultTab) {
            MainTab tab = tabsById.get(id);
            return tab != null ? tab : defaultTab;
        }

        /**
         * Calls the selector method matching this tab, so callers need no switch of their own.
         */
        private void select(TabSelector tabSelector) {
            switch (this) {
                case DATA:
                    tabSelector.selectData();
                    break;
                case HOME:
                    tabSelector.selectHome();
                    break;
                case PHONE:
                    tabSelector.selectPhone();
                    break;
                case SHARE:
                    tabSelector.selectShare();
                    break;
                case SMS:
                    tabSelector.selectSms();
                    break;
                case CONTACTS:
                    tabSelector.selectContacts();
                    break;
            }
        }

        private interface TabSelector {
            void selectData();

            void selectSms();

            void selectPhone();

            void selectShare();

            void selectContacts();

            void selectHome();
        }
    }

    /**
     * Null keys are ignored. When the started-stack key reports 1, the free-number prompt, the
     * pending-number check, the app-open event and the data balance fetch run in that order.
     */
    @Override
    public void onDataChanged(String key, Object value) {
        if (key == null) {
            return;
        }
        if (key.equals("activityStartedStack") && value != null) {
            if ((int) value == 1) {
                checkFreeNumberPrompt();
                checkPendingNumberPurchase();
                final boolean freeNumberPending = AccountManager.getCurrentAccount().isFreeNumberPending();
                if (freeNumberPending) {
                    analytics.logEvent("FreeNumberUserAppOpen", null);
                }
                if (dataFragment != null) {
                    dataFragment.requestBalanceFetch();
                }
            }
        }
    }

    /**
     * Request code 1: onActivityResult selects a purchased number or offers a cancelled free
     * number again.
     */
    public void openCountryPicker(String defaultNumber, boolean isFreeNumber, boolean skipIdCheck) {
        final Intent intent = CreateNumberPickCountry.createIntentWithOptions(this, defaultNumber, isFreeNumber, skipIdCheck);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onEngineReady() {
        // Navigation, dropdown, billing and ads setup happen once per instance; the listener is
        // set before the saved tab is selected, so that selection already runs onNavItemSelected.
        if (!navigationSetUp) {
            navigationSetUp = true;
            hideLoading();
            binding.navigationView.setOnNavigationItemSelectedListener(item -> this.onNavItemSelected(item));
            // The saved tab defaults to HOME, or to SMS in the SMS-first layout; its stored
            // MainTab id is turned into a menu item id through the selector below.
            MainTab defaultTab = MainTab.HOME;
            if (FeatureFlags.smsFirstEnabled) {
                defaultTab = MainTab.SMS;
            }
            int savedTab = AccountManager.getPreferences().getSavedTab(defaultTab.id);
            MainTab.fromId(savedTab, defaultTab).select(new MainTab.TabSelector() {
                @Override
                public void selectData() {
                    binding.navigationView.setSelectedItemId(5);
                }

                @Override
                public void selectSms() {
                    binding.navigationView.setSelectedItemId(2);
                }

                @Override
                public void selectPhone() {
                    binding.navigationView.setSelectedItemId(1);
                }

                @Override
                public void selectShare() {
                    binding.navigationView.setSelectedItemId(4);
                }

                @Override
                public void selectContacts() {
                    binding.navigationView.setSelectedItemId(3);
                }

                @Override
                public void selectHome() {
                    binding.navigationView.setSelectedItemId(0);
                }
            });
            setupListeners();
            setupNumberDropdown();
            setupBilling();
            showOverlaysIfNeeded();
            AnalyticsHelper.getInstance(this).start();
            messageFragment.refreshMessageList();
            applyThemeColor();
            // If setup is incomplete with number setup pending, numbers are refreshed and the
            // panel hidden without the overlay reset; otherwise the free-number offer flow starts.
            // A completed setup that is unsigned and unverified opens the intro.
            if (!PhonerSdk.isSetupComplete()) {
                if (AccountManager.getSession().isNumberSetupPending()) {
                    PhonerSdk.refreshNumbers();
                    hideLoadingOverlay(false);
                } else {
                    checkFreeNumberFlow();
                }
            } else if (!AccountManager.getSession().isSignedIn() && AccountManager.getSession().isUnverified()) {
                startAtenIntro();
            }
            if (FeatureFlags.adsEnabled) {
                // The ad-supported mode is requested once; the promo is marked shown only when the
                // request succeeds, so a failure retries on the next engine ready.
                boolean adsPromoShown = AccountManager.getPreferences().isAdsPromoShown();
                if (!adsPromoShown) {
                    PhonerClient.getAdService().setAdConfig(this, AdMode.AD_SUPPORTED, "true", object -> {
                                AccountManager.getPreferences().markPromoShown();
                            }, error -> {
                                // ignore failure
                            }
                    );
                }
            }
        }
        // for VoIP
        handleVoipCalls();
        // A view intent switches to the dialer and fills in its number. Clearing the action first
        // keeps later onEngineReady calls from repeating this; the intent data is expected to be
        // non-null.
        if (getIntent() != null && getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            getIntent().setAction("");
            Uri data = getIntent().getData();
            binding.navigationView.setSelectedItemId(1);
            // The number after "tel:" is put in the dialer decoded, e.g. "tel:%2B15551234" becomes
            // "+15551234".
            phoneFragment.setNumber(data.getSchemeSpecificPart());
        }
    }

    @Override
    public void onContactsCleared() {
    }

    @Override
    public void onShare() {
        startActivity(Intent.createChooser(ShareUtils.createShareIntent(this), getString(R.string.share)));
    }

    @Override
    public void onContactsRequested() {
        startActivityForResult(new Intent(this, ContactListActivity.class), 42357);
    }

    @Override
    public void onAdClicked() {
        // this build shows no ads (helpers.AdsHelper)
    }

    @Override
    public void onAtenPressed() {
        startAtenIntro();
    }

    @Override
    public void onPrimaryPressed() {
        onBuyCreditsClick();
    }

    /**
     * The mnc argument is not passed on; every premium-number tap opens the same purchase flow.
     */
    @Override
    public void onClickGetPremiumNumber(String mnc) {
        openNewNumberFlow();
    }

    /**
     * Re-syncs the account on demand, the same call onCreate makes at startup.
     */
    @Override
    public void onRefreshPressed() {
        AccountManager.getInstance().syncAccount();
    }

    @Override
    public void onNotificationsPressed() {
        // Notifications open general settings through the launcher, so settings results are still
        // handled.
        onSettingsPressed();
    }

    /**
     * Cancelling hides the loading overlay but leaves the action buttons as they are.
     */
    @Override
    public void onCancelPressed() {
        hideLoading();
    }

    /**
     * Reloads plans with true, where reloadPlans passes false.
     */
    @Override
    public void refreshSims() {
        if (dataFragment != null) dataFragment.refreshDataPlans(true);
    }

    @Override
    public void reloadPlans() {
        if (dataFragment != null) dataFragment.refreshDataPlans(false);
    }

    @Override
    public void openPlanSettings() {
        // Opens the system wireless settings screen.
        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
    }

}
