/*
 * Sells in-app credit packs through Google Play Billing, optionally showing a subscription screen
 * first. onCreate restores the trial state, which decides between that subscription screen and
 * loadCreditPacks. Loading packs works in stages: the pack list comes from the server, then a
 * BillingClient connects, store details are fetched for the listed product ids, packs the store
 * doesn't know are dropped, the list is shown, and purchases the store still holds are replayed. A
 * tap launches the billing flow; each completed purchase is consumed, its receipt is sent to the
 * server, and CreditsAddedActivity is started. creditPacks, productIds and skuDetailsList carry
 * state between these asynchronous steps, and billingClient goes back to null when the store
 * service disconnects.
 */
package com.renrino.phoner;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.renrino.phoner.adapters.PackAdapter;
import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phoner.databinding.BuyCreditsBinding;
import com.renrino.phoner.databinding.HeaderBinding;
import com.renrino.phoner.listeners.BuyClickListener;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.DialogUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.library.BillingAvailability;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.models.CreditPack;
import com.renrino.phoner.models.HeaderItem;
import com.renrino.phoner.models.PackTracker;
import com.renrino.phoner.models.SectionHeaderItem;
import com.renrino.phoner.models.SettingsRow;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.TrialState;
import com.renrino.phonerengine.api.PhonerClient;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BuyCreditsActivity extends BaseActivity3 implements BuyClickListener, PurchasesUpdatedListener {

  private PackAdapter packAdapter;
  private BuyCreditsBinding binding;
  /**
   * Null until startBillingClient runs and again after onBillingServiceDisconnected;
   * restorePurchases, handlePurchase and onBuyClick return early while it is null.
   */
  private BillingClient billingClient;

  /**
   * Saved under "triedSubscription" in onSaveInstanceState and read back in onCreate, so a
   * recreated activity keeps its state instead of starting from NOT_TRIED.
   */
  private TrialState trialState = TrialState.NOT_TRIED;

  /**
   * Packs with at least this many credits go in the premium section: 10000 credits is premium,
   * 9999 is standard.
   */
  private final int premiumThreshold = 10000;
  /**
   * Server packs, trimmed to those the store returned and sorted by credits in buildListItems;
   * onCreditsAdded looks up the bought amount here.
   */
  private final ArrayList<CreditPack> creditPacks = new ArrayList<>();
  /**
   * Product ids from the last server response, in server order; these are the SKUs queried from
   * the store.
   */
  private final ArrayList<String> productIds = new ArrayList<>();
  /**
   * Store details appended after each successful query; onBuyClick needs a matching entry here to
   * launch a purchase.
   */
  private final List<SkuDetails> skuDetailsList = new ArrayList<>();

  /**
   * Used directly from onCreate or when the subscription screen fails or asks for a reload. It
   * marks the trial as tried, shows progress and requests packages from the server; success
   * continues in onPackagesLoaded, failure in onPackagesFailed.
   */
  void loadCreditPacks() {
    this.trialState = TrialState.TRIED;
    setTitle(getString(R.string.title_get_credits));
    showProgress(true);
    PhonerClient.getInstance()
        .fetchCreditPackages(this,
            false,
            null,
            "",
            this::onPackagesLoaded,
            this::onPackagesFailed);
  }

  /**
   * Billing starts only after the pack ids are known, because the SKU query in startBillingClient
   * reads productIds.
   */
  private void onPackagesLoaded(PhonerObject object) {
    applyPackages(object);
    startBillingClient();
  }

  private void onPackagesFailed(PhonerError error) {
    hideProgress();
    ErrorHandler.showError(this, error);
  }

  /**
   * Builds one CreditPack per server entry, using the loading text as the price until store
   * details arrive; a missing productId becomes "" and missing credits become 0. The balance
   * header is added here, before any adapter exists.
   */
  private void applyPackages(PhonerObject object) {
    ArrayList<String> freshProductIds = new ArrayList<>();

    for (int i = 0; i < object.length(); i++) {
      freshProductIds.add(object.get(i).getString("productId", ""));
    }

    String temporaryPackPrice = getString(R.string.loading_text);
    creditPacks.clear();
    for (int i = 0; i < object.length(); i++) {
      creditPacks.add(new CreditPack(
          object.get(i).getString("productId", ""),
          object.get(i).getInt("credits", 0),
          temporaryPackPrice,
          ""));
    }

    // productIds is replaced only after the packs are rebuilt, so both lists describe the same
    // response.
    productIds.clear();
    productIds.addAll(freshProductIds);
    addCreditsHeader();
  }

  private void startBillingClient() {
    // Pending purchases are enabled, and purchase results are delivered to this activity's
    // onPurchasesUpdated.
    billingClient = BillingClient.newBuilder(this)
        .enablePendingPurchases()
        .setListener(this)
        .build();
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // The service may already have disconnected and nulled the field before setup finished.
        if (BuyCreditsActivity.this.billingClient == null) return;

        SkuDetailsParams.Builder queryBuilder = SkuDetailsParams.newBuilder();
        // Queries one-time in-app products, not subscriptions.
        queryBuilder.setSkusList(productIds).setType("inapp");

        // Querying IAP SKU details
        BuyCreditsActivity.this.billingClient.querySkuDetailsAsync(
            queryBuilder.build(),
            (res, skuDetails) -> onSkuDetailsLoaded(res, skuDetails));
      }

      // Response code 0 means OK. Any other code, or a null list, tells the user to sign in to
      // Google Play and finishes the activity when the message closes. In both cases
      // restorePurchases runs afterwards.
      private void onSkuDetailsLoaded(BillingResult billingResult, @Nullable List<SkuDetails> skuDetails) {
        if (billingResult.getResponseCode() != 0 || skuDetails == null) {
          hideProgress();
          DialogUtils.showMessage(BuyCreditsActivity.this, getString(R.string.google_play_not_logged_in), () -> finishActivity());
        } else {
          // withDetails marks which packs got a store entry, and the removal loop walks backwards
          // so deleting an index doesn't shift the ones still to be checked. Example: packs a, b,
          // c with store entries for a and c give [true, false, true], so b is removed.
          int itemCount = creditPacks.size();
          boolean[] withDetails = new boolean[itemCount];
          for (SkuDetails skuDetail : skuDetails) {
            // Filling in the store details of the matching credit packs
            for (int j = 0; j < creditPacks.size(); j++) {
              CreditPack creditPack = creditPacks.get(j);
              if (creditPack.productId.equals(skuDetail.getSku())) {
                creditPack.price = skuDetail.getPrice();
                creditPack.priceAmount = skuDetail.getPriceAmountMicros();

                withDetails[j] = true;
              }
            }
          }
          // Removing items that don't have details
          for (int i = itemCount - 1; i >= 0; i--) {
            if (!withDetails[i]) {
              creditPacks.remove(i);
            }
          }
          // With this flag set, packs whose id lacks "credits" are dropped even if the store
          // priced them.
          if (AppConfig.onlyCreditPacks) {
            // Keep only the packs whose product id contains "credits"
            for (int i = creditPacks.size() - 1; i >= 0; i--) {
              if (!creditPacks.get(i).productId.contains("credits")) {
                creditPacks.remove(i);
              }
            }
          }
          skuDetailsList.addAll(skuDetails);
          // buildListItems also sorts creditPacks in place.
          packAdapter = new PackAdapter(BuyCreditsActivity.this, buildListItems());
          BuyCreditsActivity.this.binding.list.setAdapter(packAdapter);

          // Animate list
          BuyCreditsActivity.this.binding.list.setAlpha(0.0f);
          // Fades the list in from fully transparent over 100 ms.
          BuyCreditsActivity.this.binding.list.animate().alpha(1.0f).setDuration(100);

          hideProgress();
        }

        // Runs after both success and failure, replaying purchases the store still reports as
        // owned.
        restorePurchases();
      }

      private void finishActivity() {
        BuyCreditsActivity.this.finish();
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Only marks the connection as gone; nothing here reconnects, so billing steps stop from
        // this point.
        billingClient = null;
      }
    });
  }

  private void addCreditsHeader() {
    View headerView = getLayoutInflater().inflate(R.layout.header, BuyCreditsActivity.this.binding.list, false);
    BuyCreditsActivity.this.binding.list.addHeaderView(headerView);
    HeaderBinding headerBinding = HeaderBinding.bind(headerView);
    String credits = TextHelper.formatCredits(AccountManager.getInstance().getCreditBalance());
    headerBinding.creditsText.setText(credits);
  }

  /**
   * Synchronously queries owned in-app purchases and passes each one to handlePurchase without a
   * per-item pending dialog. If any purchase is pending, a single dialog is shown for all of them,
   * and closing it does not finish the activity.
   */
  private void restorePurchases() {
    if (billingClient == null) return;

    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
    List<Purchase> purchases = purchasesResult.getPurchasesList();

    if (purchasesResult.getResponseCode() == 0 && purchases != null) {
      boolean pending = false;
      for (Purchase purchase : purchases) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
          pending = true;
        }
        handlePurchase(purchase, false, false);
      }
      if (pending) {
        showPendingPurchase(false);
      }
    }
  }

  /**
   * Does nothing unless the user is signed in and billing is connected. A pending purchase only
   * shows the pending dialog, and only when allowAcknowledge is set; allowConsume then decides
   * whether closing that dialog finishes the activity. Any other purchase is consumed whatever the
   * flags are, behind a progress dialog that consumePurchase dismisses.
   */
  private void handlePurchase(final Purchase purchase, boolean allowAcknowledge, boolean allowConsume) {
    if (!PhonerSdk.isLoggedIn()) return;

    if (billingClient == null) return;

    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      if (allowAcknowledge) {
        showPendingPurchase(allowConsume);
      }
    } else {
      // Receipt JSON, signature and SKU are captured now for the server call made after
      // consumption succeeds.
      final String receipt = purchase.getOriginalJson();
      final String signature = purchase.getSignature();
      final String productId = purchase.getSku();
      ConsumeParams consumeParams = ConsumeParams.newBuilder()
          .setPurchaseToken(purchase.getPurchaseToken())
          .build();

      final Dialog dialog = DialogUtils.showProgress(BuyCreditsActivity.this);

      ConsumeResponseListener listener = (result, reservedData) -> consumePurchase(receipt, signature, dialog, productId, result, reservedData);

      billingClient.consumeAsync(consumeParams, listener);

    }
  }

  /**
   * The dialog's callback runs finishIfRequested, so closing only finishes the screen for
   * purchases started from this session's billing flow.
   */
  private void showPendingPurchase(boolean allowConsume) {
    DialogUtils.showInfoDialog(
        BuyCreditsActivity.this,
        getString(R.string.pending_purchase_description),
        getString(R.string.pending_purchase),
        () -> finishIfRequested(allowConsume), null, getString(R.string.ok));
  }

  private void finishIfRequested(boolean allowConsume) {
    if (allowConsume) {
      finish();
    }
  }

  /**
   * The receipt and signature are sent to the server only after the store confirms consumption. A
   * failed consume logs the response code inside the event name, for example code 6 gives
   * ConsumeCreditsFailed6, and shows a generic purchase error.
   */
  private void consumePurchase(String receipt, String signature, Dialog dialog, String productId, BillingResult result, String reservedData) {
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      analytics.logEvent("ConsumeCreditsSuccess", null);
      PhonerClient.getInstance()
          .addReceipt(BuyCreditsActivity.this,
              receipt,
              signature,
              true,
              object -> onCreditsAdded(dialog, productId, object),
              error -> onReceiptFailed(dialog, error));
    } else {
      analytics.logEvent("ConsumeCreditsFailed" + result.getResponseCode(), null);
      dialog.dismiss();
      DialogUtils.showMessage(BuyCreditsActivity.this, R.string.error_purchasing, null);
    }
  }

  private void onReceiptFailed(Dialog dialog, PhonerError error) {
    // Event names are cut to 40 characters. The prefix is 23 characters long, so error codes
    // longer than 17 characters are truncated.
    String eventName = "AddReceiptCreditsFailed" + error.getCode();
    if (eventName.length() > 40) {
      eventName = eventName.substring(0, 40);
    }
    analytics.logEvent(eventName, null);
    dialog.dismiss();
    ErrorHandler.showError(BuyCreditsActivity.this, error);
  }

  /**
   * Marks the balance as changed, then finds the credits of the bought product; if no pack
   * matches, for instance one removed by the filters, 0 is reported. The hide flag from this
   * activity's intent is forwarded, and the result returns under request code 1003.
   */
  private void onCreditsAdded(Dialog dialog, String productId, PhonerObject object) {
    analytics.logEvent("AddReceiptCreditsSuccess", null);
    dialog.dismiss();
    AccountManager.getInstance().setCreditsUpdated(true);
    int creditsAdded = 0;
    for (int i = 0; i < creditPacks.size(); i++) {
      if (creditPacks.get(i).productId.equals(productId)) {
        creditsAdded = creditPacks.get(i).credits;
        break;
      }
    }

    Intent creditsAddedIntent = CreditsAddedActivity.newIntent(BuyCreditsActivity.this, creditsAdded);
    creditsAddedIntent.putExtra("buyCreditsHideExchangeCredits", getIntent().getBooleanExtra("buyCreditsHideExchangeCredits", false));
    startActivityForResult(creditsAddedIntent, 1003);
  }

  /**
   * Produces the adapter rows: a title header, then a standard section and a premium section, each
   * added with its own section header only when non-empty. Packs are sorted ascending and read
   * from the end, so each section lists the largest first: packs of 500, 2000, 15000 and 30000
   * give standard 2000, 500 and premium 30000, 15000.
   */
  private ArrayList<SettingsRow> buildListItems() {
    ArrayList<SettingsRow> uiListItems = new ArrayList<>();

    uiListItems.add(new HeaderItem(R.string.credits_subheader));

    // Sort the packs by credit amount
    Collections.sort(creditPacks, (lhs, rhs) -> lhs.credits - rhs.credits);

    ArrayList<SettingsRow> premiumPacks = new ArrayList<>();
    ArrayList<SettingsRow> standardPacks = new ArrayList<>();

    for (int i = creditPacks.size() - 1; i >= 0; i--) {
      CreditPack pack = creditPacks.get(i);

      if (pack.credits >= premiumThreshold)
        premiumPacks.add(pack);
      else
        standardPacks.add(pack);
    }

    if (!standardPacks.isEmpty()) {
      standardPacks.add(0, new SectionHeaderItem(R.string.standard_packs));
      uiListItems.addAll(standardPacks);
      PackTracker.applyGrouping(standardPacks);
    }

    if (!premiumPacks.isEmpty()) {
      premiumPacks.add(0, new SectionHeaderItem(R.string.premium_packs));
      uiListItems.addAll(premiumPacks);
      PackTracker.applyGrouping(premiumPacks);
    }

    return uiListItems;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 500 comes from the subscription screen. Result 1 is passed on and closes this screen, 2
    // reloads the credit packs, and anything else closes the screen.
    if (requestCode == 500) {
      if (resultCode == 1) {
        setResult(1);
        finish();
      } else if (resultCode == 2) {
        // Open Buy credits again
        loadCreditPacks();
      } else {
        finish();
      }
    } else if (requestCode == 1003) {
      // From CreditsAddedActivity only result 50 is forwarded; this screen closes in every case.
      if (resultCode == 50) {
        setResult(resultCode);
      }
      finish();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = BuyCreditsBinding.bind(getInnerView());

    if (savedInstanceState != null) {
      // Restores the saved state by enum name, falling back to NOT_TRIED when the key is absent.
      this.trialState =
          TrialState.valueOf(
              savedInstanceState.getString(
                  "triedSubscription",
                  TrialState.NOT_TRIED.name()));
    }

    // The state picks which callback runs; onTrialDismissed leaves the screen without loading
    // packs.
    this.trialState.handle(new TrialState.TrialCallback() {
      @Override
      public void onTrialRequested() {
        // With the subscription flag off, packs load directly. Otherwise subscriptions are fetched
        // and shown first under request 500, and the screen falls back to credit packs if that
        // fetch fails.
        if (!FeatureFlags.isEnabled("show_credit_subscription")) {
          loadCreditPacks();
        } else {
          trialState = TrialState.TRYING;
          setTitle("Loading ...");
          showProgress(true);
          BillingAvailability billingAvailability = new BillingAvailability();
          billingAvailability.fetchSubscriptions(BuyCreditsActivity.this, null, null, new BillingAvailability.SubscriptionFetchCallback() {
            @Override
            public void onLoaded(int slot,
                          ArrayList<PhonerProduct> products) {
              hideProgress();
              Intent intent = BuySubsActivity.createIntent(BuyCreditsActivity.this, slot, products);
              startActivityForResult(intent, 500);
            }

            @Override
            public void onFailed() {
              hideProgress();
              loadCreditPacks();
            }
          });
        }
      }

      @Override
      public void onTrialSkipped() {
        loadCreditPacks();
      }

      @Override
      public void onTrialDismissed() {

      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Closes the store connection only if one was created and not lost.
    if (billingClient != null) {
      billingClient.endConnection();
    }
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    outState.putString("triedSubscription", trialState.name());
    super.onSaveInstanceState(outState);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.buy_credits;
  }

  @Override
  public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
    // Results are ignored once the activity is finishing or destroyed.
    if (isDestroyed() || isFinishing()) return;

    int responseCode = result.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
      for (Purchase purchase : purchases) {
        // Both flags are set here: a pending purchase shows its dialog and closing it finishes the
        // screen, while a completed one is consumed and credited. Success events are logged per
        // purchase; the first-purchase event is sent only while AccountManager has not yet
        // recorded a credit purchase.
        handlePurchase(purchase, true, true);
        analytics.logEvent("PurchaseSuccess", null);
        Singular.event("PurchaseCreditsSuccess");
        Singular.event("SKPurchaseCreditsSuccess");
        analytics.logEvent("PurchaseCreditsSuccess", null);
        analytics.logEvent("SKPurchaseCreditsSuccess", null);
        if (!AccountManager.getInstance().hasPurchasedCredits()) {
          Singular.event("SKPurchaseFirstCredit");
          analytics.logEvent("SKPurchaseFirstCredit", null);
          AccountManager.getInstance().setPurchasedCredits();
        }
      }
    } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
      Singular.event("PurchaseCreditsCancel");
      Singular.event("SKPurchaseCreditsCancel");
      analytics.logEvent("PurchaseCreditsCancel", null);
      analytics.logEvent("SKPurchaseCreditsCancel", null);
      analytics.logEvent("PurchaseCanceled", null);
    } else {
      Singular.event("PurchaseCreditsFailed", "errorName", "BILLING_RESPONSE_RESULT " + responseCode);
      Singular.event("SKPurchaseCreditsFailed", "errorName", "BILLING_RESPONSE_RESULT " + responseCode);
      analytics.logEvent("PurchaseCreditsFailed", null);
      analytics.logEvent("SKPurchaseCreditsFailed", null);
      analytics.logEvent("PurchaseFailed", null);

      // An already-owned item shows the pending dialog without finishing the screen; any other
      // failure shows a generic error.
      if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
        showPendingPurchase(false);
      } else {
        DialogUtils.showMessage(this, R.string.error_purchasing, null);
      }
    }
  }

  @Override
  public void onBuyClick(String... extras) {
    // extras[0] is the product id; the tap is ignored without it or without a billing connection.
    if (extras == null || extras.length == 0) return;

    if (billingClient == null) return;

    final String packageId = extras[0];
    Bundle bundle = new Bundle();
    bundle.putString("packageId", packageId);

    analytics.logEvent("Buy_Pressed", bundle);
    Singular.event("PurchaseCredits", "packageId", packageId);
    Singular.event("SKPurchaseCredits", "packageId", packageId);
    analytics.logEvent("SKPurchaseCredits", bundle);

    // Fetching cached skuDetails instance
    SkuDetails skuDetails = null;
    // Finds the cached store details for that id; a pack tapped before the details arrive, or one
    // the store didn't return, launches nothing.
    for (SkuDetails primary : skuDetailsList) {
      if (primary.getSku().equals(packageId)) {
        skuDetails = primary;
        break;
      }
    }
    if (skuDetails == null) return;

    // Launching dialog for purchase
    BillingFlowParams purchaseFlowRequest = BillingFlowParams.newBuilder()
        .setSkuDetails(skuDetails)
        .setObfuscatedAccountId(PhonerSdk.getUserId())
        .build();
    billingClient.launchBillingFlow(this, purchaseFlowRequest);
  }
}
