package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.euicc.EuiccManager;

import com.renrino.phoner.helpers.EsimProfiles;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.PhonerStatus;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataFragmentTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private JSONObject post(String path, String... keysAndValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.put(keysAndValues[i], keysAndValues[i + 1]);
        return rule.post(path, PhonerSdk.getToken(), body);
    }

    /** The tab in its host, on a device that can (or can't) hold an eSIM. */
    private DataHostActivity open(boolean eSimSupported) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(EuiccManager.class)).setIsEnabled(eSimSupported);
        return Robolectric.buildActivity(DataHostActivity.class).setup().get();
    }

    private static boolean visible(DataHostActivity host, int id) {
        return host.findViewById(id).isShown();
    }

    private static void click(DataHostActivity host, int id, String call) {
        host.findViewById(id).performClick();
        assertEquals(call, host.calls.get(host.calls.size() - 1));
    }

    /** An active plan, one used up (past) and one ordered and not paid yet (pending). */
    private void threePlans() throws Exception {
        rule.account.credits = 5000;
        post("dataplans/buy", "productId", "fr_1gb", "region", "FR");
        post("dataplans/buy", "productId", "us_2gb", "region", "US");
        rule.post("dataplans/usage", PhonerSdk.getToken(), new JSONObject().put("subscriptionId", "us_2gb").put("usedMb", 2048));
        post("dataplans/checkout", "productId", "eu_3gb");
    }

    @Test
    public void showsActivePendingAndPastPlansAndRefreshesBalances() throws Exception {
        threePlans();
        DataHostActivity host = open(true);
        await(() -> shows(host, "France 1 GB · 1024 of 1024 MB left"));
        assertTrue(shows(host, "United States 2 GB · 0 of 2048 MB left"));
        assertTrue(visible(host, R.id.pendingPlanRecyclerView) && visible(host, R.id.inactivePlanRecyclerView));
        rule.post("dataplans/usage", PhonerSdk.getToken(), new JSONObject().put("subscriptionId", "fr_1gb").put("usedMb", 500));
        host.fragment.onRefresh();
        await(() -> shows(host, "France 1 GB · 524 of 1024 MB left") && shows(host, "Europe 3 GB · $7.99"));
    }

    @Test
    public void plansAndButtonsReachTheHost() throws Exception {
        threePlans();
        DataHostActivity host = open(true);
        await(() -> shows(host, "France 1 GB · 1024 of 1024 MB left"));
        clickText(host, "France 1 GB · 1024 of 1024 MB left");
        assertEquals("activatePlan fr_1gb", host.calls.get(host.calls.size() - 1));
        clickText(host, "United States 2 GB · 0 of 2048 MB left");
        assertEquals("activatePlan us_2gb", host.calls.get(host.calls.size() - 1));
        click(host, R.id.historyButton, "openSeeHistory");
        click(host, R.id.faqButton, "openFaq");
        click(host, R.id.guideButton, "openGuide");
        click(host, R.id.planSettingsButton, "openPlanSettings");
        click(host, R.id.getDataPlansButton, "onClickGetDataPlans ");
        // the intro shows until it was seen
        click(host, R.id.introStartButton, "startIntro");
        click(host, R.id.introFaqButton, "openFaq");
    }

    @Test
    public void eligibleDeviceWithoutPlansIsOfferedPlansOfItsCountry() {
        DataHostActivity host = open(true);
        await(() -> visible(host, R.id.prepurchaseLayout) && shows(host, "United States 2 GB"));
        assertEquals(PhonerStatus.VALID, PhonerSdk.getDeviceStatus());
        assertFalse(visible(host, R.id.invalidDeviceIdLayout));
        click(host, R.id.wholeCard, "purchaseProduct us_2gb");
        click(host, R.id.moreRecoPlanButton, "onClickGetDataPlans US");
        click(host, R.id.allPlansButton, "onClickGetDataPlans ");
    }

    @Test
    public void deviceWithoutEsimIsNotEligible() {
        DataHostActivity host = open(false);
        await(() -> visible(host, R.id.invalidDeviceIdLayout));
        assertEquals(PhonerStatus.INVALID, PhonerSdk.getDeviceStatus());
        assertFalse(visible(host, R.id.mainLayout) || visible(host, R.id.prepurchaseLayout));
        click(host, R.id.invalidDeviceIdRetryButton, "reloadPlans");
        click(host, R.id.invalidDeviceIdReadMore, "openReadMore");
        click(host, R.id.invalidDeviceIdSupportButton, "openSupport");
    }

    @Test
    public void esimIsSetUpThenInstalledThroughTheDevice() throws Exception {
        rule.account.credits = 5000;
        String code = post("dataplans/buy", "productId", "fr_1gb", "region", "FR")
                .getJSONArray("Sim").getJSONObject(0).getString("activationCode");
        DataHostActivity host = open(true);
        await(() -> visible(host, R.id.setupEsimButton));
        assertFalse(visible(host, R.id.reinstallEsimButton));
        click(host, R.id.setupEsimButton, "retryPurchase");
        EsimProfiles.install(code);
        host.fragment.onRefresh();
        await(() -> visible(host, R.id.reinstallEsimButton) && !visible(host, R.id.setupEsimButton));
        click(host, R.id.reinstallEsimButton, "retryPurchase");
        assertEquals(Arrays.asList("retryPurchase", "retryPurchase"), host.calls);
    }
}
