package com.renrino.phoner;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.PhonerServer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement on a free 127.0.0.1 port, points the engine's server setting at
 * it, and signs the app in as a new account with no username.
 */
public class ServerRule extends ExternalResource {
    public PhonerServer server;
    public PhonerServer.Account account;

    @Override
    protected void before() throws Exception {
        // the app's statics outlive a test: screens of an earlier test would still hear the engine's events
        clear(com.renrino.phonerengine.PhonerEngine.getInstance(), "listeners");
        clear(com.renrino.phonerengine.PhonerEngine.getInstance().getEvents(), "listeners");
        clear(com.renrino.phonerengine.PhonerEngine.getInstance().getStateStack(), "stacks");
        clear(com.renrino.phoner.library.ContactLookup.getInstance(), "threads");  // the conversations opened
        clear(com.renrino.phoner.account.AccountManager.getInstance(), "pickedRecording");  // a toggle whose reply the test did not wait for
        // and their local broadcasts (a message's resend) would still reach them
        Object broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        clear(broadcasts, "mReceivers");
        clear(broadcasts, "mActions");
        server = new PhonerServer(0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(PhonerSdk.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PhonerSdk.SERVER_URL, server.url()).commit();
        PhonerServer.Account[] created = new PhonerServer.Account[1];
        PhonerSdk.setToken(server.createAnonymousAccount(created));
        account = created[0];
        PhonerSdk.setUserId(account.id);
        BillingClient.reset();
        PhonerSdk.setNumbers(PhonerObject.parse(null));
        PhonerSdk.setAccountInfo(PhonerObject.parse(null));
        com.renrino.phoner.account.AccountManager.getInstance().setAddresses(null);  // none fetched for this account yet
    }

    @Override
    protected void after() {
        // a call left open would go on polling and come back on the next test's main screen
        for (com.renrino.phoner.helpers.CallSession call : com.renrino.phoner.helpers.CallSession.getActiveSessions()) call.hangup();
        server.stop();
    }

    private static void clear(Object owner, String field) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(owner);
        if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear(); else ((java.util.Collection<?>) value).clear();
    }

    /** Runs the main looper until the condition holds (replies are delivered there). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Gives the account a number with these settings and lets the app fetch the account's numbers. */
    public Map<String, String> addNumber(String number, String... keysAndValues) {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) settings.put(keysAndValues[i], keysAndValues[i + 1]);
        account.numbers.put(number, settings);
        PhonerObject[] list = new PhonerObject[1];
        PhonerClient.numbers().refreshNumbers(null, reply -> list[0] = reply, error -> {
            throw new AssertionError(error.toString());
        });
        await(() -> list[0] != null);
        return settings;
    }

    /** Puts the server's credit packs and subscriptions on sale in the store, at the server's prices. */
    public void stockStore() {
        for (org.json.JSONObject p : server.store().creditPacks.values()) BillingClient.setPrice(p.optString("productId"), p.optString("price"));
    }

    /** A request to the server replacement as another device would send it, with that device's session token. */
    public org.json.JSONObject post(String path, String token, org.json.JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "api/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        boolean ok = c.getResponseCode() == 200;
        byte[] reply = (ok ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new org.json.JSONObject(new String(reply, java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Clicks the view that shows this text (or its nearest clickable parent). */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /** Clicks the button of the dialog shown last that reads this text. */
    public static void clickInDialog(String text) {
        ShadowLooper.idleMainLooper();
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("the dialog shows no " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
