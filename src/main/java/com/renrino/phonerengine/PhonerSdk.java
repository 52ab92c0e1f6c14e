package com.renrino.phonerengine;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** The signed-in account's session, kept in the app's preferences, and the server's address. */
public final class PhonerSdk {
    public static final String PREFERENCES = "phoner_sdk";
    /** The setting that holds the server's base URL. */
    public static final String SERVER_URL = "serverUrl";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    private static PhonerObject accountInfo = PhonerObject.parse(null);
    private static PhonerObject numbers = PhonerObject.parse(null);
    private static final Set<String> BLOCKED = new HashSet<>();

    private PhonerSdk() {
    }

    /** The account's details as the server last sent them. */
    public static PhonerObject getAccountInfo() {
        return accountInfo;
    }

    public static void setAccountInfo(PhonerObject info) {
        accountInfo = info;
        BLOCKED.clear();
        for (PhonerObject child : info) if (child.getName().equals("Blocked")) BLOCKED.add(child.getValue());
        PhonerEngine.getInstance().getEvents().publish("userInfo", info);
        PhonerEngine.getInstance().notifyListeners(PhonerEngineListener::onAccountUpdated);
    }

    /** The numbers the account blocked ("e:+1..."), as the server last said and as blocked since. */
    public static Collection<String> getBlockedNumbers() {
        return BLOCKED;
    }

    /** The account's numbers as the server last sent them: one child a number. */
    public static PhonerObject getNumbers() {
        return numbers;
    }

    public static void setNumbers(PhonerObject list) {
        numbers = list;
        PhonerEngine.getInstance().notifyListeners(PhonerEngineListener::onNumbersUpdated);
        PhonerEngine.getInstance().getEvents().publish("numbers", list);
    }

    private static SharedPreferences preferences() {
        return AppContextHolder.instance.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getServerUrl() {
        return preferences().getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static String getUserId() {
        return preferences().getString("userId", "");
    }

    public static void setUserId(String userId) {
        preferences().edit().putString("userId", userId).apply();
    }

    public static String getToken() {
        return preferences().getString("token", "");
    }

    public static void setToken(String token) {
        preferences().edit().putString("token", token).apply();
    }

    public static String getUsername() {
        return preferences().getString("username", "");
    }

    public static void setUsername(String username) {
        preferences().edit().putString("username", username).apply();
    }

    /** The main screen shows its first-run prompt once. */
    public static void showFirstRunPrompt() {
        preferences().edit().putBoolean("showFirstRunPrompt", true).apply();
    }

    public static boolean isLoggedIn() {
        return !getToken().isEmpty();
    }

    /** The user said "no thanks" to a subscription. */
    public static void setSubscribeDeclined() {
        preferences().edit().putLong("subscribeDeclined", System.currentTimeMillis()).apply();
    }

    public static boolean hasPurchasedCredits() {
        return preferences().getBoolean("purchasedCredits", false);
    }

    public static void setPurchasedCredits() {
        preferences().edit().putBoolean("purchasedCredits", true).apply();
    }

    public static boolean isFirstCallDone() {
        return preferences().getBoolean("firstCallDone", false);
    }

    public static void markFirstCallDone() {
        preferences().edit().putBoolean("firstCallDone", true).apply();
    }

    /** The account's number that calls and texts go out from (the one chosen, else the first). */
    public static String getSelectedNumber() {
        String selected = preferences().getString("selectedNumber", "");
        if (selected.isEmpty() && numbers.length() > 0) selected = numbers.get(0).getString("number", "");
        return selected;
    }

    public static void setSelectedNumber(String number) {
        preferences().edit().putString("selectedNumber", number).apply();
    }

    public static int getSentCount() {
        return preferences().getInt("sentCount", 0);
    }

    public static void setSentCount(int count) {
        preferences().edit().putInt("sentCount", count).apply();
    }

    public static boolean isFirstMessageSent() {
        return preferences().getBoolean("firstMessageSent", false);
    }

    public static void setFirstMessageSent() {
        preferences().edit().putBoolean("firstMessageSent", true).apply();
    }

    public static boolean isReviewAsked() {
        return preferences().getBoolean("reviewAsked", false);
    }

    public static void setReviewAsked() {
        preferences().edit().putBoolean("reviewAsked", true).apply();
    }

    public static boolean hasSubscribedBefore() {
        return preferences().getBoolean("subscribedBefore", false);
    }

    public static void setSubscribedBefore() {
        preferences().edit().putBoolean("subscribedBefore", true).apply();
    }

    /** The end of analytics event names that tells accounts with and without a username apart. */
    public static String eventSuffix() {
        return getUsername().isEmpty() ? "Anonymous" : "Registered";
    }

    private static boolean started;

    /** Whether the user has seen the eSIM intro. */
    public static LiveData<Boolean> hasViewedIntro() {
        return new MutableLiveData<>(preferences().getBoolean("viewedIntro", false));
    }

    /** What the server said of this device for eSIM data plans (UNCHECKED before it was asked). */
    public static DeviceStatus getDeviceStatus() {
        return DeviceStatus.valueOf(preferences().getString("deviceStatus", DeviceStatus.UNCHECKED.name()));
    }

    public static void setDeviceStatus(DeviceStatus status) {
        preferences().edit().putString("deviceStatus", status.name()).apply();
    }

    /** Whether the engine's eSIM session started in this run (once the account's SIM was shown). */
    public static boolean isStarted() {
        return started;
    }

    public static void start() {
        started = true;
    }

    /** When the data-plan tab last looked for plan changes to tell the user of (0 before). */
    public static long getLastStatusCheck() {
        return preferences().getLong("lastStatusCheck", 0);
    }

    public static void setLastStatusCheck(long millis) {
        preferences().edit().putLong("lastStatusCheck", millis).apply();
    }

    /** The engine's settings switch: on in the SMS-first layout. */
    public static final Settings settings = new Settings();

    public static final class Settings {
        public void setEnabled(boolean enabled) {
            preferences().edit().putBoolean("settingsEnabled", enabled).apply();
        }
    }

    /** The account has a number to call and text from. */
    public static boolean isSetupComplete() {
        return numbers.length() > 0;
    }

    /** Whether the overlay instructions of a tab were shown. */
    public static boolean isOverlayShown(int tab) {
        return preferences().getBoolean("overlayShown" + tab, false);
    }

    public static void markOverlayShown(int tab) {
        preferences().edit().putBoolean("overlayShown" + tab, true).apply();
    }

    public static void resetOverlay(int tab) {
        preferences().edit().remove("overlayShown" + tab).apply();
    }

    /** A free number was claimed and its setup (the subscribe wall) is still to be offered. */
    public static boolean hasPendingPurchase() {
        return preferences().getBoolean("pendingPurchase", false);
    }

    public static void setPendingPurchase() {
        preferences().edit().putBoolean("pendingPurchase", true).apply();
    }

    public static void clearPendingPurchase() {
        preferences().edit().remove("pendingPurchase").apply();
    }

    /** Fetches the account's numbers again. */
    public static void refreshNumbers() {
        com.renrino.phonerengine.api.PhonerClient.numbers().refreshNumbers(null, r -> { }, e -> { });
    }

    /** Fetches the account's details again. */
    public static void startSession() {
        com.renrino.phonerengine.api.PhonerClient.users().refreshUser(null, r -> { }, e -> { });
    }
}
