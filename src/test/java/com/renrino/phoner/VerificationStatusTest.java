/*
 * Walks the screens for compliance bundles, the checks a number needs before it can be bought: the
 * countries that have bundles, one country's bundles, and a bundle's details with its follow-up
 * actions. setUp() gives the rule's account a business end user EU1 and a passport document DO1.
 * seed() then files a German bundle through the server as the app would and sets its review
 * result. The helpers next(), germany() and details() follow the screens in order, each building
 * the screen the previous one started.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.renrino.phoner.create_number_v2.CreateNumberPickNumber;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceEnterFieldsActivity;
import com.renrino.phoner.create_number_v2.VerificationStatusBundleListActivity;
import com.renrino.phoner.create_number_v2.VerificationStatusCountryListActivity;
import com.renrino.phoner.create_number_v2.VerificationStatusDetailsActivity;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.ComplianceRoutes;
import com.renrino.server.PhonerServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VerificationStatusTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The compliance records the server keeps for the rule's account; tests change them directly
     * and read them to check what the screens sent.
     */
    private ComplianceRoutes.Records records;

    /** A German business registration of EU1 with its document DO1, submitted as the app submits one, then reviewed. */
    private void seed(String name, int status, String pendingNumber) throws Exception {
        // Posts the same body the app sends, so the bundle gets its id from the server: the first
        // seeded bundle is BU1, the second BU2.
        rule.post("compliance/bundle", PhonerSdk.getToken(), new JSONObject().put("country", "DE").put("numberType", "local")
                .put("endUserId", "EU1").put("addressId", "").put("documentIds", new JSONArray().put("DO1")).put("number", pendingNumber));
        // Changes the newest bundle as if it had been reviewed; on the details screen status 4
        // shows as rejected, and the tests use 3 for approved.
        records.bundles.get(records.bundles.size() - 1).put("status", status).put("description", name).put("errorMessage", "The photo is blurry");
    }

    @Before
    public void setUp() throws Exception {
        // Must run before any seed(), which reads records.
        records = ComplianceRoutes.of(rule.server).of(rule.account);
        records.endUsers.add(new JSONObject("{\"endUserId\":\"EU1\",\"userType\":\"Business\",\"status\":1,"
                + "\"Attributes\":{\"Attribute\":[{\"name\":\"business_name\",\"value\":\"Acme\"}]}}"));
        records.documents.add(new JSONObject("{\"documentId\":\"DO1\",\"type\":\"passport\",\"description\":\"Passport\",\"Attributes\":{}}"));
    }

    /**
     * Fails if the screen that was started is not the expected one, then builds it from the very
     * intent that was sent.
     */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The countries with bundles, then Germany's bundles. */
    private VerificationStatusBundleListActivity germany() {
        Activity countries = Robolectric.buildActivity(VerificationStatusCountryListActivity.class).setup().get();
        await(() -> shows(countries, "Germany"));
        clickText(countries, "Germany");
        return next(countries, VerificationStatusBundleListActivity.class);
    }

    private VerificationStatusDetailsActivity details(String name) {
        VerificationStatusBundleListActivity list = germany();
        clickText(list, name);
        return next(list, VerificationStatusDetailsActivity.class);
    }

    @Test
    public void countriesWithBundlesLeadToTheirBundles() throws Exception {
        seed("Berlin office", 3, "");
        // A French bundle is added straight to the records, with no end user or documents, only to
        // check the lists filter by country.
        records.bundles.add(new JSONObject("{\"bundleId\":\"BU2\",\"country\":\"FR\",\"status\":1,\"description\":\"Paris office\"}"));
        Activity countries = Robolectric.buildActivity(VerificationStatusCountryListActivity.class).setup().get();
        await(() -> shows(countries, "France"));
        VerificationStatusBundleListActivity list = germany();
        assertTrue(shows(list, "Berlin office"));
        assertFalse(shows(list, "Paris office"));
    }

    @Test
    public void aRejectedBundleIsDeleted() throws Exception {
        seed("First try", 4, "");
        seed("Berlin office", 3, "");
        VerificationStatusBundleListActivity list = germany();
        // Item 0 is "First try" (BU1, rejected); swiping a rejected bundle asks to delete it, and
        // only BU2 remains on the server.
        list.onItemSwiped(0);
        assertEquals(context.getString(R.string.delete_generic, "profile"), ServerRule.dialogMessage());
        clickInDialog(context.getString(R.string.ok));
        await(() -> records.bundles.size() == 1);
        assertEquals("BU2", records.bundles.get(0).optString("bundleId"));
        assertFalse(shows(list, "First try"));
    }

    @Test
    public void aBundleIsRenamed() throws Exception {
        seed("Berlin office", 3, "");
        VerificationStatusBundleListActivity list = germany();
        // On an approved bundle the same swipe opens a name field instead of the delete prompt.
        list.onItemSwiped(0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("Head office");
        clickInDialog(context.getString(R.string.ok));
        await(() -> records.bundles.get(0).optString("description").equals("Head office"));
        assertTrue(shows(list, "Head office"));
    }

    @Test
    public void detailsShowStatusAttributesAndDocuments() throws Exception {
        seed("Berlin office", 4, "");
        Activity a = details("Berlin office");
        assertTrue(shows(a, context.getString(R.string.status) + ": " + context.getString(R.string.rejected)));
        assertTrue(shows(a, "The photo is blurry"));
        assertTrue(shows(a, "Business Name"));
        assertTrue(shows(a, "Acme"));
        assertTrue(shows(a, "Passport"));
    }

    @Test
    public void fixingARejectedBundleReopensTheForm() throws Exception {
        seed("Berlin office", 4, "");
        Activity a = details("Berlin office");
        // The form opens only after an answer comes back, so the start is awaited; the array lets
        // the lambda keep the intent.
        clickText(a, context.getString(R.string.fix));
        Intent[] form = new Intent[1];
        await(() -> (form[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("com.renrino.phoner.create_number_v2.RegulatoryComplianceEnterFieldsActivity", form[0].getComponent().getClassName());
        // The form opens in fix mode with the bundle's end user and country, and it fills in the
        // end user's saved business name.
        assertTrue(form[0].getBooleanExtra("fixIssues", false));
        assertEquals("EU1", form[0].getStringExtra("endUserId"));
        assertEquals("DE", form[0].getStringExtra("countryCode"));
        Activity fields = Robolectric.buildActivity(RegulatoryComplianceEnterFieldsActivity.class, form[0]).setup().get();
        assertEquals("Acme", ((TextView) fields.getWindow().getDecorView().findViewWithTag("business_name")).getText().toString());
    }

    @Test
    public void anApprovedBundleGetsItsReservedNumber() throws Exception {
        // The bundle was filed with a number held for it, and no account holds that number, so the
        // screen offers to get it.
        seed("Berlin office", 3, "+493055501000");
        Activity a = details("Berlin office");
        String number = com.renrino.phoner.utils.PhoneFormatter.formatNumber("+493055501000");
        await(() -> shows(a, context.getString(R.string.congrats_still_avail, number)) && shows(a, context.getString(R.string.get_number)));
        clickText(a, context.getString(R.string.get_number));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("com.renrino.phoner.create_number_v2.CreateNumberStorePage", store.getComponent().getClassName());
        assertEquals("+493055501000", store.getStringExtra("numberToPurchase"));
        assertEquals("BU1", store.getStringExtra("bundleId"));
        // Buying the held number for one month ends the store page with result 21012 and records
        // the bundle on the new number.
        CreateNumberStorePage page = CreateNumberStorePageTest.open(rule, 1000, store);  // the subscription offered first, declined
        clickText(page, CreateNumberStorePageTest.ONE_MONTH);
        await(() -> shadowOf(page).getResultCode() == 21012);
        assertEquals("BU1", rule.account.numbers.get("+493055501000").get("bundleId"));
    }

    @Test
    public void anApprovedBundleWhoseNumberIsGonePicksAnother() throws Exception {
        // Another account already holds the number, so the details screen offers to pick a
        // different one.
        PhonerServer.Account other = new PhonerServer.Account();
        other.numbers.put("+493055501000", new java.util.HashMap<>());
        rule.server.accounts.add(other);
        seed("Berlin office", 3, "+493055501000");
        Activity a = details("Berlin office");
        await(() -> shows(a, context.getString(R.string.select_another_num)));
        clickText(a, context.getString(R.string.select_another_num));
        Activity numbers = next(a, CreateNumberPickNumber.class);
        String number = com.renrino.phoner.utils.PhoneFormatter.formatNumber("+49305550101");
        await(() -> shows(numbers, number));
        clickText(numbers, number);
        Intent store = shadowOf(numbers).getNextStartedActivity();
        assertEquals("BU1", store.getStringExtra("bundleId"));
        // The number picked in the list, not the held one, goes on to the purchase, still under
        // BU1.
        assertEquals("+49305550101", CreateNumberStorePageTest.subscriptionOffer(new CreateNumberStorePage[1], store).getStringExtra("numberToPurchase"));
    }
}
