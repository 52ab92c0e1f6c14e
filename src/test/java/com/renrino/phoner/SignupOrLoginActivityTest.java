/*
 * Drives the sign-up and log-in screen through each way in, against the test server that
 * ServerRule runs: password sign-up, username, email or PIN log-in, password recovery, Facebook,
 * Google and restoring from Play receipts. Each test opens the screen through start(), which
 * clears the saved token and user id first, so the screen always begins logged out. A test fills
 * the fields with type(), presses a button by its label and ends in opensMain(), which waits for
 * MainActivity and finds the server account whose id the SDK now holds.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.facebook.login.LoginManager;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignupOrLoginActivityTest {
    /**
     * Runs the test server and sets up its default account (rule.account) for each test.
     */
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The Facebook session outlives a test, so it is closed here or the next Facebook test would
     * start already logged in.
     */
    @After
    public void signOutOfFacebook() {
        LoginManager.getInstance().logOut();
    }

    /** The screen on a logged-out device. */
    private SignupOrLoginActivity start(Intent intent) {
        // Clearing the token and user id here makes the screen behave as on a logged-out device,
        // even though the rule has logged in its own account.
        PhonerSdk.setToken("");
        PhonerSdk.setUserId("");
        SignupOrLoginActivity a = Robolectric.buildActivity(SignupOrLoginActivity.class, intent).setup().get();
        // Runs any work the screen posted while it was being created, so the fields and buttons
        // are ready before the test types into them.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Creates the account straight through the server's signup route with an empty token, not
     * through the screen, and returns its userId so a log-in test can compare ids.
     */
    private String signUpElsewhere(String username) throws Exception {
        return rule.post("account/signup", "", new JSONObject().put("username", username).put("password", "secret1")).getString("userId");
    }

    /** MainActivity opens, logged in as the account it returns. */
    private PhonerServer.Account opensMain(Activity a) {
        // The screen starts MainActivity only once the server has answered, so the test waits for
        // the start without taking it off the queue and then takes it to check its class.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("com.renrino.phoner.MainActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The SDK's saved user id is the only link back to an account, so a log-in that saved no
        // id ends in the AssertionError below.
        for (PhonerServer.Account account : rule.server.accounts) if (account.id.equals(PhonerSdk.getUserId())) return account;
        throw new AssertionError("no account " + PhonerSdk.getUserId());
    }

    private PhonerServer.Account loginWith(String username) {
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createLoginIntent(context));
        type(a, R.id.usernameInput, username);
        type(a, R.id.passwordInput, "secret1");
        clickText(a, "Log in");
        return opensMain(a);
    }

    @Test
    public void signsUp() {
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createSignupIntent(context));
        type(a, R.id.usernameInput, "ann");
        type(a, R.id.passwordInput, "secret1");
        type(a, R.id.confirmPasswordInput, "secret1");
        a.findViewById(R.id.termsCheckbox).performClick();
        clickText(a, "Sign up");
        PhonerServer.Account account = opensMain(a);
        assertEquals("ann", account.username);
        assertEquals("secret1", account.password);
    }

    @Test
    public void logsInByUsername() throws Exception {
        // The id the signup route returned must be the id the screen logged in as, and the
        // username is saved with it.
        assertEquals(signUpElsewhere("bob"), loginWith("bob").id);
        assertEquals("bob", PhonerSdk.getUsername());
    }

    @Test
    public void logsInByEmail() throws Exception {
        assertEquals(signUpElsewhere("cy@mail.example"), loginWith("cy@mail.example").id);
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        signUpElsewhere("dee");
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createLoginIntent(context));
        type(a, R.id.usernameInput, "dee");
        type(a, R.id.passwordInput, "wrong1");
        clickText(a, "Log in");
        await(() -> ServerRule.shows(a, "Wrong username or password"));
        // On a refused log-in nothing is started and the token stays the empty one that start()
        // set.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", PhonerSdk.getToken());
    }

    @Test
    public void logsInByAPinFromAnotherDevice() throws Exception {
        // The PIN is requested with the rule account's token before start() clears it; after that
        // the screen logs in by PIN as that same account.
        String pin = rule.post("account/pin", PhonerSdk.getToken(), new JSONObject()).getString("pin");
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createLoginIntent(context));
        clickText(a, "I have a PIN from another device");
        type(a, R.id.usernameInput, pin);
        clickText(a, "Log in with PIN");
        assertEquals(rule.account, opensMain(a));
    }

    @Test
    public void recoversAPasswordByEmail() throws Exception {
        signUpElsewhere("eve@mail.example");
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createLoginIntent(context));
        clickText(a, "Forgot password?");
        type(a, R.id.usernameInput, "eve@mail.example");
        clickText(a, "Recover password");
        await(() -> ServerRule.dialogMessage() != null);
        assertEquals(a.getString(R.string.click_link_email), ServerRule.dialogMessage());
        assertTrue(rule.server.outbox.get("eve@mail.example").startsWith("reset:"));
    }

    @Test
    public void logsInWithFacebook() {
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createSignupIntent(context));
        clickText(a, "Continue with Facebook");
        assertTrue(opensMain(a).externalIdentity.startsWith("facebook:fb."));
    }

    @Test
    public void logsInWithGoogle() {
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createSignupIntent(context));
        clickText(a, "Continue with Google");
        // the account chooser hands back the device's account
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser intent is handed back as its own result data, standing for the account the
        // user picked on the device.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, chooser);
        assertTrue(opensMain(a).externalIdentity.startsWith("google:g."));
    }

    @Test
    public void restoresTheAccountFromPlayReceipts() {
        // Purchases are set to succeed and the store is stocked so the $4.99 item can be bought;
        // buying it gives the account 500 credits, as checked below.
        BillingClient.setPaid(true);
        rule.stockStore();
        BuyCreditsActivity store = Robolectric.buildActivity(BuyCreditsActivity.class,
                new Intent(context, BuyCreditsActivity.class)).setup().get();
        await(() -> ServerRule.shows(store, "$4.99"));
        clickText(store, "$4.99");
        await(() -> shadowOf(store).getNextStartedActivity() != null);  // credits added
        assertEquals(500, rule.account.credits);

        // The receipt log-in gets no username or password and still ends in the rule's account,
        // and the screen finishes with RESULT_OK for its caller.
        SignupOrLoginActivity a = start(SignupOrLoginActivity.createReceiptLoginIntent(context));
        assertEquals(rule.account, opensMain(a));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
