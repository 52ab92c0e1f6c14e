package com.renrino.phoner.account;

import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.models.RateInfo;
import com.renrino.phoner.utils.TextUtils2;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.PhonerField;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/** The signed-in account as the app sees it: its details and its numbers, as the engine keeps them. */
public final class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    private final HashMap<String, RateInfo> cachedRates = new HashMap<>();
    private boolean needsStatusRefresh;
    private boolean creditsUpdated;
    private PhonerObject addresses;

    private AccountManager() {
    }

    private boolean purchasePending;

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** The node of one of the account's numbers (an empty node when the account has no such number). */
    public PhonerObject getNumberNode(String number) {
        for (PhonerObject node : PhonerSdk.getNumbers()) {
            if (node.getString("number", "").equals(number)) return node;
        }
        return PhonerObject.parse(null);
    }

    /** A setting of one of the account's numbers, "" when it is not set. */
    public String getNumberSetting(String number, PhonerField field) {
        return getNumberNode(number).getString(field.key, "");
    }

    public boolean isLoggedIn() {
        return PhonerSdk.isLoggedIn();
    }

    /** An account that has no username (made by a purchase or a first launch). */
    public boolean isAnonymous() {
        return PhonerSdk.getAccountInfo().getBoolean("anonymous", PhonerSdk.getUsername().isEmpty());
    }

    /** Whether the account has verified a phone number of its own. */
    public boolean isVerified() {
        return !PhonerSdk.getAccountInfo().getString("verifiedNumber", "").isEmpty();
    }

    /** Prices shown without the per-period details, for regions the server prices differently. */
    public boolean isFallbackPricing() {
        return PhonerSdk.getAccountInfo().getBoolean("fallbackPricing", false);
    }

    public static AccountManager settings() {
        return getInstance();
    }

    public static AccountManager user() {
        return getInstance();
    }

    /** Whether documents go through the screen that offers the account's existing bundles first. */
    public boolean usePickOption() {
        return FeatureFlags.isEnabled("usePickOption");
    }

    /** Whether the user has made a call or sent a message. */
    public boolean isEngaged() {
        return isFirstCallDone() || isFirstMessageSent();
    }

    /** A number purchase was started and not finished. */
    public void setPurchasePending(boolean pending) {
        purchasePending = pending;
    }

    public int getCreditBalance() {
        return PhonerSdk.getAccountInfo().getInt("credits", 0);
    }

    /** A purchase changed what the account holds: its status is to be fetched again. */
    public void setNeedsStatusRefresh(boolean needed) {
        needsStatusRefresh = needed;
    }

    public void setCreditsUpdated(boolean updated) {
        creditsUpdated = updated;
    }

    public boolean hasPurchasedCredits() {
        return PhonerSdk.hasPurchasedCredits();
    }

    public void setPurchasedCredits() {
        PhonerSdk.setPurchasedCredits();
    }

    /** The call and text rates last fetched, by country code. */
    public HashMap<String, RateInfo> getCachedRates() {
        return cachedRates;
    }

    /** The account's numbers, one child a number. */
    public PhonerObject getNumbers() {
        return PhonerSdk.getNumbers();
    }

    /** Whether calls of one of the account's numbers ("n:+1..." or "+1...") are recorded. */
    public boolean isRecordingEnabled(String number) {
        return getNumberNode(TextUtils2.endpointOf(number, AddressType.NUMBER)).getBoolean("callRecording", false);
    }

    public int getSentCount() {
        return PhonerSdk.getSentCount();
    }

    public void incrementSentCount() {
        PhonerSdk.setSentCount(PhonerSdk.getSentCount() + 1);
    }

    public boolean isFirstMessageSent() {
        return PhonerSdk.isFirstMessageSent();
    }

    public void setFirstMessageSent() {
        PhonerSdk.setFirstMessageSent();
    }

    public boolean isFirstCallDone() {
        return PhonerSdk.isFirstCallDone();
    }

    public void markFirstCallDone() {
        PhonerSdk.markFirstCallDone();
    }

    /** Whether calls to all the account's numbers are forwarded. */
    public boolean isForwardingEnabled() {
        return PhonerSdk.getAccountInfo().getBoolean("forwardingEnabled", false);
    }

    /** Where account-wide forwarding sends calls ("p:+1..."), "" when no number is set. */
    public String getForwardEndpoint() {
        return PhonerSdk.getAccountInfo().getString("forwardingEndpoint", "");
    }

    /** Sets the forwarding state here at once; the server is told by {@link com.renrino.phoner.errors.ErrorHandler}. */
    public void setForwarding(boolean enabled, String endpoint) {
        PhonerObject info = PhonerSdk.getAccountInfo();
        try {
            JSONObject json = new JSONObject(info.getDetailsJson().isEmpty() ? "{}" : info.getDetailsJson());
            json.put("forwardingEnabled", enabled).put("forwardingEndpoint", endpoint);
            PhonerSdk.setAccountInfo(PhonerObject.parse(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The saved addresses last fetched (one "Address" child each), null before the first fetch. */
    public PhonerObject getAddresses() {
        return addresses;
    }

    public void setAddresses(PhonerObject addresses) {
        this.addresses = addresses;
    }

    private final HashMap<String, com.renrino.phonerengine.PhonerProduct> dataPlans = new HashMap<>();

    /** A data plan on sale, as last read from the server; null before. */
    public com.renrino.phonerengine.PhonerProduct getProduct(String productId) {
        return dataPlans.get(productId);
    }

    public void setProducts(java.util.List<com.renrino.phonerengine.PhonerProduct> plans) {
        for (com.renrino.phonerengine.PhonerProduct plan : plans) dataPlans.put(plan.productInfo().getId(), plan);
    }

    private String troubleshootInstructions = "";

    /** The eSIM troubleshooting guide's JSON as last read; empty before. */
    public String getTroubleshootInstructions() {
        return troubleshootInstructions;
    }

    public void setTroubleshootInstructions(String json) {
        troubleshootInstructions = json;
    }

    /** The account's eSIMs as last read from the server; null before. */
    public com.renrino.phonerengine.responses.UserGetSimsResponse getCachedSims() {
        return com.renrino.phoner.helpers.SimPlans.getSims();
    }
}
