package com.renrino.phoner.account;

import com.renrino.phoner.create_number_v2.RcFormData;
import com.renrino.phoner.library.FeatureFlags;
import com.renrino.phoner.models.RateInfo;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.AppContextHolder;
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
    private final HashMap<String, RcFormData> formData = new HashMap<>();
    private String formSession;
    private boolean reservationPending;
    private final HashMap<String, Integer> pickedColors = new HashMap<>();
    private final HashMap<String, Boolean> pickedRecording = new HashMap<>();

    private AccountManager() {
    }

    private boolean purchasePending;
    private boolean receiptLogin;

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

    /** The session token of the account that just logged in. */
    public void setSessionToken(String token) {
        PhonerSdk.setToken(token);
    }

    /** Whether this session came from the device's purchase receipts. */
    public void setReceiptLogin(boolean receiptLogin) {
        this.receiptLogin = receiptLogin;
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

    public String email() {
        return PhonerSdk.getAccountInfo().getString("email", "");
    }

    /** How many of the account's ID verifications passed, as the server last told. */
    public int verifiedCount() {
        return PhonerSdk.getAccountInfo().getInt("verifiedCount", 0);
    }

    /** An account with numbers that has not registered for business texting (A2P 10DLC). */
    public boolean requiresA2pRegistration() {
        return getNumbers().length() > 0 && PhonerSdk.getAccountInfo().getString("a2pNumber", "").isEmpty();
    }

    public boolean hasPaidPlan() {
        return PhonerSdk.getAccountInfo().getObject("Subscription").has("productId");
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

    /** The number the dial pad called last, which an empty dial pad calls again. */
    public String getLastDialedNumber() {
        return dialpad().getString("lastDialed", "");
    }

    public void setLastDialedNumber(String number) {
        dialpad().edit().putString("lastDialed", number).apply();
    }

    /** What the dial pad showed when it was left. */
    public String getDialpadText() {
        return dialpad().getString("text", "");
    }

    public void setDialpadText(String text) {
        dialpad().edit().putString("text", text).apply();
    }

    private static android.content.SharedPreferences dialpad() {
        return AppContextHolder.instance.getContext().getSharedPreferences("dialpad", android.content.Context.MODE_PRIVATE);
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
        String plain = TextHelper.endpointOf(number, AddressType.NUMBER);
        return pickedRecording.getOrDefault(plain, getNumberNode(plain).getBoolean("callRecording", false));
    }

    /** Turns recording of a number's calls on or off (the server keeps it with the number's settings). */
    public void setRecordingEnabled(String number, boolean enabled) {
        // Shown as picked until the server's reply updates the cached numbers.
        String plain = TextHelper.endpointOf(number, AddressType.NUMBER);
        pickedRecording.put(plain, enabled);
        PhonerClient.numbers().updateNumberSetting(null, number, PhonerField.CALL_RECORDING, String.valueOf(enabled), n -> pickedRecording.remove(plain), e -> pickedRecording.remove(plain));
    }

    /** The index of a number's colour: the one picked here, else the saved one, else its own. */
    public int getColorIndex(String number) {
        Integer picked = pickedColors.get(number);
        return picked != null ? picked : getNumberNode(number).getInt(PhonerField.COLOR.key, ColorUtils.indexOf(number));
    }

    /** A colour picked for a number, shown before the server has saved it. */
    public void setColorIndex(String number, int index) {
        pickedColors.put(number, index);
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

    /** The registration form being filled in: its data is kept per country, number type and option. */
    public void startSession(String countryCode, String numberType, String optionName) {
        formSession = countryCode + "|" + numberType + "|" + optionName;
    }

    public RcFormData getFormData() {
        return formData.get(String.valueOf(formSession));
    }

    public void setFormData(RcFormData data) {
        formData.put(String.valueOf(formSession), data);
    }

    /** Drops what was entered in this session's form. */
    public void reset() {
        formData.remove(String.valueOf(formSession));
    }

    /** The registration was submitted or left: no form is being filled in. */
    public void finishComplianceFlow() {
        formSession = null;
    }

    /** A number is reserved for a registration under review. */
    public void setReservationPending(boolean pending) {
        reservationPending = pending;
    }

    /** Fetches the account's details again. */
    public void syncAccount() {
        PhonerClient.users().refreshUser(null, r -> { }, e -> { });
    }

    public void reloadNumbers() {
        PhonerClient.numbers().refreshNumbers(null, r -> { }, e -> { });
    }

    /** The business texting registration's draft, which the server keeps. */
    public static A2pRegistration formStorage() {
        return A2pRegistration.INSTANCE;
    }

    /** The email and numbers the account verified for business texting. */
    public static A2pRegistration verification() {
        return A2pRegistration.INSTANCE;
    }

    public void markIntroSeen() {
        A2pRegistration.INSTANCE.markIntroSeen();
    }

    private final HashMap<String, com.renrino.phonerengine.PhonerProduct> dataPlans = new HashMap<>();

    /** A data plan on sale, as last read from the server; null before. */
    public com.renrino.phonerengine.PhonerProduct getProduct(String productId) {
        return dataPlans.get(productId);
    }

    public void setProducts(java.util.List<com.renrino.phonerengine.PhonerProduct> plans) {
        for (com.renrino.phonerengine.PhonerProduct plan : plans) dataPlans.put(plan.productInfo().getId(), plan);
    }

    private com.renrino.phonerengine.responses.DataPlanProductsResponse products;

    /** The data plans on sale as the server last sent them; null before. */
    public com.renrino.phonerengine.responses.DataPlanProductsResponse getProducts() {
        return products;
    }

    public void setProducts(com.renrino.phonerengine.responses.DataPlanProductsResponse products) {
        this.products = products;
        java.util.List<com.renrino.phonerengine.PhonerProduct> plans = new java.util.ArrayList<>();
        for (PhonerObject node : products.getProducts()) plans.add(new com.renrino.phonerengine.PhonerProduct(node));
        setProducts(plans);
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

    /** The instance is made with the class: nothing more to set up. */
    public static void init() {
    }

    /** The main screen's choices kept on the device (tab, ads promo), the account, the session, the unread count. */
    public static AccountManager getPreferences() {
        return INSTANCE;
    }

    public static AccountManager getCurrentAccount() {
        return INSTANCE;
    }

    public static AccountManager getSession() {
        return INSTANCE;
    }

    public static AccountManager getNotifications() {
        return INSTANCE;
    }

    private static android.content.SharedPreferences mainPreferences() {
        return com.renrino.phonerengine.AppContextHolder.instance.getContext()
                .getSharedPreferences("phoner_main", android.content.Context.MODE_PRIVATE);
    }

    /** The device has a session, so the main screen can be set up. */
    public boolean hasCompletedSetup() {
        return PhonerSdk.isLoggedIn();
    }

    public int getSelectedTab() {
        return getSavedTab(0);
    }

    public void setSelectedTab(int tab) {
        mainPreferences().edit().putInt("selectedTab", tab).apply();
    }

    public int getSavedTab(int defaultTab) {
        return mainPreferences().getInt("selectedTab", defaultTab);
    }

    /** No account was ever used on this device. */
    public boolean isNewUser() {
        return PhonerSdk.getUserId().isEmpty();
    }

    /** Whether the ad-supported promo was shown (and accepted) already. */
    public boolean isAdsPromoShown() {
        return mainPreferences().getBoolean("adsPromoShown", false);
    }

    public void markPromoShown() {
        mainPreferences().edit().putBoolean("adsPromoShown", true).apply();
    }

    public PhonerObject getAccountInfo() {
        return PhonerSdk.getAccountInfo();
    }

    /** Whether one of the account's numbers is the free one it claimed. */
    public boolean isFreeNumberClaimed() {
        for (PhonerObject node : PhonerSdk.getNumbers()) if (node.getBoolean("isFree", false)) return true;
        return false;
    }

    /** A free number was claimed and waits for its setup (the subscribe wall). */
    public boolean isFreeNumberPending() {
        return PhonerSdk.getAccountInfo().getBoolean("freeNumberPending", false);
    }

    public boolean isSignedIn() {
        return !isAnonymous();
    }

    public boolean hasPremium() {
        return hasPaidPlan();
    }

    public boolean isEligibleForPremium() {
        return !hasPaidPlan();
    }

    public String getAuthToken() {
        return PhonerSdk.getToken();
    }

    /** A number purchase was started and not finished. */
    public boolean isNumberSetupPending() {
        return purchasePending;
    }

    public boolean isUnverified() {
        return !isVerified();
    }

    /** Unread messages of all the account's numbers, as the server last said. */
    public int getUnreadCount() {
        return PhonerSdk.getAccountInfo().getInt("unread", 0);
    }
}
