/*
 * Robolectric tests of the data plans tab on the main screen, and of the screens its buttons and
 * rows start, run against ServerRule's fake server. Tests first shape the server state through
 * post, which sends a JSON body under the SDK token. They then open the main screen with eSIM
 * support switched on, select the tab and wait for rows or layouts to show. Started screens are
 * checked by class name, or by action for system screens, and dialogs are checked by their message
 * text. The controller in main is kept so a test can destroy the screen while a request is still
 * out.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.euicc.EuiccManager;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrino.phoner.data_plan.DataPlanArchiveHistoryActivity;
import com.renrino.phoner.data_plan.DataPlanDetailsActivity;
import com.renrino.phoner.data_plan.DataPlanTroubleshootGuideActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickCountryActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickPlanActivity;
import com.renrino.phoner.helpers.EsimProfiles;
import com.renrino.phoner.models.SimPlan;
import com.renrino.phoner.utils.BuildUtils;
import com.renrino.phonerengine.PhonerProduct;
import com.renrino.server.PhonerServer;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.DeviceStatus;
import com.renrino.phonerengine.api.PhonerClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The data plans tab (bottom-nav item 5) of the main screen, and the screens its jobs open. */
@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * Set by open; lets a test take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;

    private JSONObject post(String path, Object... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        // Arguments alternate key then value, so keys must be Strings and the count even, or a
        // cast or index exception is thrown.
        for (int i = 0; i < keysAndValues.length; i += 2) body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return rule.post(path, PhonerSdk.getToken(), body);
    }

    private static void esim(boolean supported) {
        // Toggles, through the EuiccManager shadow, whether the device reports that it can hold an
        // eSIM.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(EuiccManager.class)).setIsEnabled(supported);
    }

    /** The main screen, on a device that can hold an eSIM, switched to the data tab. */
    private MainActivity open() {
        esim(true);
        rule.addNumber("+12125550100");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity a = main.get();
        ((BottomNavigationView) a.findViewById(R.id.navigationView)).setSelectedItemId(5);
        return a;
    }

    private static DataFragment tab(MainActivity a) {
        // Looked up by its tag string; null if the tab's fragment has not been added yet.
        return (DataFragment) a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.fragment_tag_data));
    }

    private static boolean visible(Activity a, int id) {
        // isShown is true only when the view and all its parents are visible and it is attached to
        // a window.
        return a.findViewById(id).isShown();
    }

    /** Whether a dialog with this message was shown. */
    private static boolean shown(String message) {
        // Searches every dialog shown during the test, not only the open one; dialogs without a
        // standard message view are skipped.
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .anyMatch(m -> m != null && message.equals(m.getText().toString()));
    }

    /** How many of the dialogs shown had a message that starts with this text. */
    private static long times(String message) {
        // Counting lets a test check that a dialog was shown once and not again after the tab
        // reloads.
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(m -> m != null && m.getText().toString().startsWith(message)).count();
    }

    /** What the main screen started last: the screen's class name, or the action of a system screen. */
    private static String next(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // An implicit intent, such as the wireless settings one, has no component, so its action
        // is returned instead.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static void click(MainActivity a, int id, Object screen) {
        a.findViewById(id).performClick();
        // screen is either a Class, compared by its name, or an action string; next consumes the
        // started intent, so each click is checked on its own.
        assertEquals(screen instanceof Class ? ((Class<?>) screen).getName() : screen, next(a));
    }

    /** An active plan, one used up (past) and one ordered and not paid yet (pending). */
    private void threePlans() throws Exception {
        rule.account.credits = 5000;
        // 5000 credits cover both buys. Marking all 2048 MB of us_2gb as used makes it past, and
        // eu_3gb is only checked out, so it stays pending.
        post("dataplans/buy", "productId", "fr_1gb", "region", "FR");
        post("dataplans/buy", "productId", "us_2gb", "region", "US");
        post("dataplans/usage", "subscriptionId", "us_2gb", "usedMb", 2048);
        post("dataplans/checkout", "productId", "eu_3gb");
    }

    @Test
    public void showsPlansRefreshesAndOpensTheirScreens() throws Exception {
        threePlans();
        MainActivity a = open();
        await(() -> shows(a, "France 1 GB · 1024 of 1024 MB left"));
        // All 2048 MB used leaves 0 of 2048 MB.
        assertTrue(shows(a, "United States 2 GB · 0 of 2048 MB left"));
        assertTrue(visible(a, R.id.pendingPlanRecyclerView) && visible(a, R.id.inactivePlanRecyclerView));
        // After 500 MB of usage on the French plan, the refresh shows 1024 - 500 = 524 MB left.
        post("dataplans/usage", "subscriptionId", "fr_1gb", "usedMb", 500);
        tab(a).onRefresh();
        await(() -> shows(a, "France 1 GB · 524 of 1024 MB left") && shows(a, "Europe 3 GB · $7.99"));
        assertTrue(visible(a, R.id.mainLayout) && !visible(a, R.id.prepurchaseLayout));  // the products came first

        clickText(a, "France 1 GB · 524 of 1024 MB left");
        Intent plan = shadowOf(a).getNextStartedActivity();
        assertEquals(DataPlanDetailsActivity.class.getName(), plan.getComponent().getClassName());
        assertEquals("fr_1gb", plan.<SimPlan>getParcelableExtra("plan").getSubscriptionId());
        click(a, R.id.historyButton, DataPlanArchiveHistoryActivity.class);
        click(a, R.id.faqButton, WebViewerActivity.class);
        click(a, R.id.guideButton, DataPlanTroubleshootGuideActivity.class);
        click(a, R.id.getDataPlansButton, PurchasePlanPickCountryActivity.class);
        // The plan settings button opens a system screen, so it is matched by action.
        click(a, R.id.planSettingsButton, android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        click(a, R.id.introFaqButton, WebViewerActivity.class);
    }

    @Test
    public void offersPlansOfTheCountryAndShowsTheBoughtPlan() throws Exception {
        MainActivity a = open();
        // With no plans bought, the prepurchase layout shows and offers plans to buy.
        await(() -> visible(a, R.id.prepurchaseLayout) && shows(a, "United States 2 GB"));
        assertEquals(DeviceStatus.VALID, PhonerSdk.getDeviceStatus());
        click(a, R.id.moreRecoPlanButton, PurchasePlanPickPlanActivity.class);
        click(a, R.id.allPlansButton, PurchasePlanPickCountryActivity.class);
        a.findViewById(R.id.wholeCard).performClick();
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(DataPlanDetailsActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("us_2gb", buy.<PhonerProduct>getParcelableExtra("product").productInfo().getId());
        // the details screen bought the plan and says so
        rule.account.credits = 5000;
        post("dataplans/buy", "productId", "us_2gb", "region", "US");
        // RESULT_OK with newPurchase set is what the tab answers by reloading and showing the
        // purchased dialog.
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra("newPurchase", true));
        await(() -> shows(a, "United States 2 GB · 2048 of 2048 MB left"));
        assertTrue(shown(a.getString(R.string.data_plan_purchased)));
    }

    @Test
    public void closingTheScreenBeforeARefreshRepliesIsNoCrash() {
        MainActivity a = open();
        await(() -> visible(a, R.id.prepurchaseLayout) && shows(a, "United States 2 GB"));
        tab(a).onRefresh();
        // The screen is destroyed while the refresh reply is still out.
        main.pause().stop().destroy();
        boolean[] replied = {false};  // replies come in the order of their requests
        // This later request's reply arriving means the earlier reply was delivered to the
        // destroyed screen, so reaching the end without a crash is the pass.
        PhonerClient.dataPlans().getPlans(null, reply -> replied[0] = true, error -> { });
        await(() -> replied[0]);
    }

    @Test
    public void esimIsSetUpThenInstalledThroughTheDevice() throws Exception {
        rule.account.credits = 5000;
        // The activation code of the first SIM the purchase returns, used later to check the
        // installed profile.
        String code = post("dataplans/buy", "productId", "fr_1gb", "region", "FR")
                .getJSONArray("Sim").getJSONObject(0).getString("activationCode");
        MainActivity a = open();
        String ready = a.getString(R.string.esim_ready_message);
        // The ready dialog is shown exactly once while no eSIM is installed, and the reinstall
        // button stays hidden.
        await(() -> visible(a, R.id.setupEsimButton) && times(ready) == 1);
        assertFalse(visible(a, R.id.reinstallEsimButton));
        ServerRule.clickInDialog(a.getString(R.string.close));
        a.findViewById(R.id.setupEsimButton).performClick();
        // Setup installs the profile, after which the setup and reinstall buttons swap.
        await(() -> visible(a, R.id.reinstallEsimButton) && !visible(a, R.id.setupEsimButton));
        assertTrue(EsimProfiles.isInstalled(code));
        await(() -> shown(a.getString(R.string.data_plan_notice)));

        // Buying another plan on the same SIM, then leaving the tab and coming back, reloads the
        // plans; the ready count staying at 1 shows the installed eSIM is not offered again.
        post("dataplans/buy", "productId", "fr_5gb", "region", "FR");  // a new plan on the same eSIM
        BottomNavigationView nav = a.findViewById(R.id.navigationView);
        nav.setSelectedItemId(1);
        await(() -> true);
        nav.setSelectedItemId(5);
        await(() -> times("France 5 GB") == 1);
        assertEquals(1, times(ready));
    }

    @Test
    public void deviceHoldingAnotherAccountsEsimIsNotEligible() throws Exception {
        esim(true);
        // Registers this device's info under a freshly created anonymous account, so the device
        // belongs to another account and the SDK reports it INVALID.
        rule.post("dataplans/device", rule.server.createAnonymousAccount(new PhonerServer.Account[1]), BuildUtils.deviceInfo());
        MainActivity a = open();
        await(() -> visible(a, R.id.invalidDeviceIdLayout));
        assertEquals(DeviceStatus.INVALID, PhonerSdk.getDeviceStatus());
        assertFalse(visible(a, R.id.mainLayout) || visible(a, R.id.prepurchaseLayout));
        click(a, R.id.invalidDeviceIdReadMore, WebViewerActivity.class);
        click(a, R.id.invalidDeviceIdSupportButton, Intent.ACTION_SENDTO);
        // Retrying keeps the invalid layout, because the device is still held by the other
        // account.
        a.findViewById(R.id.invalidDeviceIdRetryButton).performClick();
        await(() -> visible(a, R.id.invalidDeviceIdLayout));
    }
}
