/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, the 4.x API), which is an
 * outside service that can't be had here: only the members that the app calls. It keeps the
 * device's purchases in memory and answers unpaid: every product asked for is reported (with the
 * price that the store catalogue below holds for it), and a purchase flow ends without a purchase.
 * Only code among the tests sets it to paid; then a purchase is made and reported as Play would.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's catalogue: product id to its price as shown, e.g. "$4.99". */
    private static final Map<String, String> PRICES = new HashMap<>();
    /** The purchases this device owns (consumed ones are gone). */
    private static final List<Purchase> OWNED = new ArrayList<>();
    /** Every purchase this device made, newest last (consumed ones too). */
    private static final List<PurchaseHistoryRecord> HISTORY = new ArrayList<>();
    private static boolean paid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    /** Whether startConnection has reported that this client is set up. */
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product on sale in the store at this price. */
    public static void setPrice(String sku, String price) {
        PRICES.put(sku, price);
    }

    /** Whether a purchase flow ends in a purchase (false: the user leaves without paying). */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** A new device: no purchases, nothing on sale, unpaid. */
    public static void reset() {
        OWNED.clear();
        HISTORY.clear();
        PRICES.clear();
        paid = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String price = PRICES.getOrDefault(sku, "");
            details.add(new SkuDetails(sku, params.getSkuType(), price));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.getSkuDetails();
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        for (Purchase owned : OWNED) {
            if (owned.getSku().equals(sku.getSku())) {
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return new BillingResult(BillingResponseCode.OK);
            }
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", activity.getPackageName())
                    .put("productId", sku.getSku())
                    .put("type", sku.getType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .toString();
            Purchase purchase = new Purchase(json, sign(json));
            OWNED.add(purchase);
            HISTORY.add(new PurchaseHistoryRecord(json));
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** The stand-in's signature of a receipt: its SHA-256 digest in Base64. */
    static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Purchase owned(String token) {
        for (Purchase p : OWNED) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = owned(params.getPurchaseToken());
        if (purchase != null) OWNED.remove(purchase);
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = owned(params.getPurchaseToken());
        if (purchase != null) purchase.acknowledged = true;
        int code = purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : OWNED) if (p.type().equals(skuType)) list.add(p);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (PurchaseHistoryRecord record : HISTORY) if (record.type().equals(skuType)) list.add(record);
        main.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        Purchase.PurchasesResult result = queryPurchases(skuType);
        main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(result.getResponseCode()), result.getPurchasesList()));
    }
}
