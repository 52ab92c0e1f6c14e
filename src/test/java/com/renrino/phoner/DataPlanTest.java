/*
 * Robolectric tests of the data plan screens: picking a country and a plan, buying it with
 * credits, then renewing, topping up, and viewing histories, coverage, troubleshooting and the web
 * checkout. next follows each intent a screen starts into a real activity built from that intent,
 * so extras pass along as they would in the app. sims reads back from ServerRule's fake server
 * what the account holds. buyFrance1Gb is the shared purchase path that several tests start from.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.renrino.phoner.data_plan.DataPlanArchiveHistoryActivity;
import com.renrino.phoner.data_plan.DataPlanDetailsActivity;
import com.renrino.phoner.data_plan.DataPlanRenewalHistoryActivity;
import com.renrino.phoner.data_plan.DataPlanSupportedCountryActivity;
import com.renrino.phoner.data_plan.DataPlanTroubleshootGuideActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickCountryActivity;
import com.renrino.phoner.data_plan.PurchasePlanPickPlanActivity;
import com.renrino.phoner.helpers.SimPlans;
import com.renrino.phonerengine.PhonerSdk;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataPlanTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the activity through setup, that is create, start, resume and visible.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the started activity's intent into its screen. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // The start may come after the clicking call returns, so it is polled for;
        // getNextStartedActivity then removes it from the queue.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Launching with the captured intent gives the next screen the same extras the app would
        // pass.
        return launch(type, intent);
    }

    private JSONObject sims() throws Exception {
        // The SIMs and plans the server holds for the current token, so tests check server state
        // and not only the UI.
        return rule.post("dataplans/sims", PhonerSdk.getToken(), new JSONObject());
    }

    /** Searches for a country, picks it and a plan, and buys the plan with credits. */
    private DataPlanDetailsActivity buyFrance1Gb() {
        // 1000 credits; browseAndBuyAPlan expects 700 left, so this plan costs 300.
        rule.account.credits = 1000;
        ActivityController<PurchasePlanPickCountryActivity> c = Robolectric.buildActivity(
                PurchasePlanPickCountryActivity.class, PurchasePlanPickCountryActivity.createIntent(context)).create();
        PurchasePlanPickCountryActivity pick = c.get();
        ((EditText) pick.findViewById(R.id.searchBox)).setText("fr");  // typed while the plans load
        c.start().postCreate(null).resume().visible();
        await(() -> shows(pick, "France"));
        ((EditText) pick.findViewById(R.id.searchBox)).setText("xyz");
        // No country matches xyz, so the empty placeholder and its message show.
        await(() -> shows(pick, "No matches found") && pick.findViewById(R.id.emptyPlaceholder).isShown());
        ((EditText) pick.findViewById(R.id.searchBox)).setText("fra");
        // fra narrows the list to France, drops Europe and hides the placeholder again.
        await(() -> shows(pick, "France") && !shows(pick, "Europe") && !pick.findViewById(R.id.emptyPlaceholder).isShown());
        clickText(pick, "France");
        PurchasePlanPickPlanActivity plans = next(pick, PurchasePlanPickPlanActivity.class);
        await(() -> shows(plans, "All destinations in France"));
        clickText(plans, "France 1 GB · 1024 MB · 7 days · $2.99");
        DataPlanDetailsActivity details = next(plans, DataPlanDetailsActivity.class);
        clickText(details, "Buy plan");
        // The details screen finishes once the purchase completes.
        await(details::isFinishing);
        return details;
    }

    @Test
    public void browseAndBuyAPlan() throws Exception {
        DataPlanDetailsActivity details = buyFrance1Gb();
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(700, rule.account.credits);
        // Path Sim[0].ActivePlan[0]; the balance is the full 1024 MB, since nothing has been used
        // yet.
        JSONObject plan = sims().getJSONArray("Sim").getJSONObject(0).getJSONArray("ActivePlan").getJSONObject(0);
        assertEquals("fr_1gb", plan.getString("subscriptionId"));
        assertEquals(1024, plan.getLong("currentBalance"));
    }

    @Test
    public void renewAndTopUpAHeldPlan() throws Exception {
        buyFrance1Gb();
        Intent intent = DataPlanDetailsActivity.createExistingPlanIntent(context,
                SimPlans.find(context.getContentResolver(), "fr_1gb"));
        DataPlanDetailsActivity details = launch(DataPlanDetailsActivity.class, intent);
        assertTrue(shows(details, "1024 of 1024 MB left"));
        clickText(details, "Renew plan");
        // Renewing adds another 1024 MB: 1024 → 2048.
        await(() -> shows(details, "2048 of 2048 MB left"));
        clickText(details, "Top up");
        // Topping up adds 1024 more; credits go 700 → 100, so renew and top up cost 600 together.
        await(() -> shows(details, "3072 of 3072 MB left"));
        assertEquals(100, rule.account.credits);
        clickText(details, "Top up");
        // With only 100 credits left, the next top up is refused in a dialog.
        await(() -> ServerRule.dialogMessage() != null);
        assertEquals("Not enough credits", ServerRule.dialogMessage());
    }

    @Test
    public void seeTheCountriesAPlanCovers() {
        PurchasePlanPickPlanActivity plans = launch(PurchasePlanPickPlanActivity.class,
                PurchasePlanPickPlanActivity.createIntent(context, java.util.Collections.emptyList(), "Europe", false));
        await(() -> shows(plans, "Europe") && plans.findViewById(R.id.countriesText).isShown());
        // The coverage summary opens the list of supported countries.
        clickText(plans, "France +3 countries");
        DataPlanSupportedCountryActivity countries = next(plans, DataPlanSupportedCountryActivity.class);
        assertTrue(shows(countries, "Germany") && shows(countries, "Spain"));
    }

    @Test
    public void seeAPlansRenewalHistory() throws Exception {
        buyFrance1Gb();
        // Buying the same product again gives the plan a second purchase, so its history has two
        // rows.
        rule.post("dataplans/buy", PhonerSdk.getToken(), new JSONObject().put("productId", "fr_1gb"));
        DataPlanRenewalHistoryActivity history = launch(DataPlanRenewalHistoryActivity.class,
                DataPlanRenewalHistoryActivity.Companion.createIntent(context, "fr_1gb"));
        // The child count counts the rows the RecyclerView has laid out.
        await(() -> history.binding.recyclerView.getChildCount() == 2);  // both rows drawn
        assertTrue(shows(history, "Purchase date"));
    }

    @Test
    public void seeArchivedPlans() throws Exception {
        buyFrance1Gb();
        String token = PhonerSdk.getToken();
        // Using all 1024 MB moves the plan from ActivePlan to InactivePlan, after which it can be
        // archived.
        rule.post("dataplans/usage", token, new JSONObject().put("subscriptionId", "fr_1gb").put("usedMb", 1024));
        assertEquals("fr_1gb", sims().getJSONArray("Sim").getJSONObject(0).getJSONArray("InactivePlan")
                .getJSONObject(0).getString("subscriptionId"));
        rule.post("dataplans/archive", token, new JSONObject().put("subscriptionId", "fr_1gb"));
        DataPlanArchiveHistoryActivity archive = launch(DataPlanArchiveHistoryActivity.class,
                DataPlanArchiveHistoryActivity.createIntent(context));
        await(() -> archive.binding.recyclerView.getChildCount() == 1);  // its row drawn
    }

    @Test
    public void troubleshootGuideFromTheServerWithFaqAndSupport() {
        DataPlanTroubleshootGuideActivity guide = launch(DataPlanTroubleshootGuideActivity.class,
                DataPlanTroubleshootGuideActivity.createIntent(context));
        // The guide text comes from the server.
        await(() -> shows(guide, "eSIM troubleshooting for samsung"));
        clickText(guide, "See FAQs");
        assertEquals(WebViewerActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        clickText(guide, "Contact support");
        // Support is offered through a chooser rather than a single app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void payOnTheWebCheckoutPage() {
        WebCheckoutWebViewerActivity page = launch(WebCheckoutWebViewerActivity.class,
                WebCheckoutWebViewerActivity.CheckoutIntentFactory.createIntent(context, "secret", "customer", "price_1",
                        "1 GB", "France", "$2.99", "France", "USD", "7 days", false));
        android.webkit.WebView web = page.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page sets cookies on the URL it loads, carrying the SDK token and the price id.
        String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
        assertTrue(cookies.contains("token=" + PhonerSdk.getToken()) && cookies.contains("platformPriceId=price_1"));
        // Reporting a visit to the URL with /success appended makes the page set RESULT_OK and
        // finish.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url + "/success", false);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }
}
