/*
 * Robolectric tests drive the regulatory-compliance screens of buying a number against the server
 * replacement that ServerRule starts and signs into before each test. Most tests open one screen
 * through start(), which always carries the same German local number and a parsed requirements
 * object. They then check what the screen shows and which activity it starts next, taken from the
 * shadow's queue of started intents. Bundles added to the ComplianceRoutes records of the rule's
 * account decide what the option picker lists. The last test walks the whole flow, from the
 * country picker to the fields form, through next().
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
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phoner.create_number_v2.CreateNumberPickNumber;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceCompleteActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceEnterFieldsActivity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceOverview1Activity;
import com.renrino.phoner.create_number_v2.RegulatoryComplianceOverview2Activity;
import com.renrino.phoner.create_number_v2.RegulatoryCompliancePickOptionActivity;
import com.renrino.phoner.responses.NumberRequirementsResponse;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.server.ComplianceRoutes;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegulatoryComplianceTest {
    /**
     * Runs before and after every test: it clears the app's static listeners, starts a fresh
     * server on a free port with a new anonymous account, and stops the server afterwards.
     */
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The picker's extras for a German local number that needs proof of address and offers one option. */
    private <T extends Activity> T start(Class<T> screen) {
        // The requirements JSON lists one option named Business, and the picker tests look for
        // rc_register_option_descr filled with "a business", so changing this option changes what
        // those tests can click.
        NumberRequirementsResponse requirements = new NumberRequirementsResponse(PhonerObject.parse(
                "{\"addressRequirement\":2,\"requiresBundle\":true,\"Options\":{\"Option\":[{\"name\":\"Business\"}]}}"));
        // The number placed here is the one the overview and purchase tests expect to be forwarded
        // unchanged to the next screen.
        Intent intent = new Intent(context, screen).putExtra("countryCode", "DE").putExtra("numberType", "local")
                .putExtra("numberToPurchase", "+4930123456").putExtra("numberRequirements", requirements);
        // setup() takes the activity through create, start and resume, so its views exist and any
        // request it sends on start is already queued when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void overviewContinuesToTheStepList() {
        Activity a = start(RegulatoryComplianceOverview1Activity.class);
        assertTrue(shows(a, context.getString(R.string.rc_overview3)));
        clickText(a, context.getString(R.string.rc_continue));
        // getNextStartedActivity pops the oldest started intent and returns null if none was
        // started, so a missing navigation fails here with a NullPointerException rather than an
        // assertion message.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RegulatoryComplianceOverview2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("+4930123456", next.getStringExtra("numberToPurchase"));
    }

    @Test
    public void overviewOpensItsFaqPage() {
        Activity a = start(RegulatoryComplianceOverview1Activity.class);
        // The view with this id is the link under test; the assertions below show it opens the web
        // viewer on the compliance FAQ page.
        a.findViewById(R.id.privacyPolicyText).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.vendor.example/second-number/regulatory-compliance/", next.getStringExtra("url"));
    }

    @Test
    public void aPendingRegistrationIsReported() throws Exception {
        // The bundle is seeded before the picker starts, so the request the picker sends on start
        // already sees it; with status 1 the picker is expected to skip its options and report the
        // registration as pending.
        ComplianceRoutes.of(rule.server).of(rule.account).bundles.add(new JSONObject(
                "{\"bundleId\":\"BU1\",\"country\":\"DE\",\"numberType\":\"local\",\"status\":1,\"createDate\":\"1700000000000\"}"));
        Activity a = start(RegulatoryCompliancePickOptionActivity.class);
        // A one-element array lets the lambda below store the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // The picker's reply is delivered on the main looper, so await idles that looper and polls
        // every 20 ms, for up to 10 seconds, until an intent has been started.
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(RegulatoryComplianceCompleteActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("pending", false));
        // The complete screen is built from the exact intent the picker sent, so its pending extra
        // is what makes it show the pending text.
        Activity complete = Robolectric.buildActivity(RegulatoryComplianceCompleteActivity.class, next[0]).setup().get();
        assertTrue(shows(complete, context.getString(R.string.currently_pending_verification)));
    }

    @Test
    public void theOptionsShowWhenTheServerCannotBeReached() {
        // With the server stopped before the screen starts, its request fails; the test expects
        // the content group to become visible anyway and the business option still to open the
        // fields form.
        rule.server.stop();
        Activity a = start(RegulatoryCompliancePickOptionActivity.class);
        await(() -> a.findViewById(R.id.contentGroup).getVisibility() == View.VISIBLE);
        clickText(a, context.getString(R.string.rc_register_option_descr, "a business"));
        assertEquals(RegulatoryComplianceEnterFieldsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVerifiedProfileBuysTheNumberWithItsBundle() throws Exception {
        ComplianceRoutes.Records records = ComplianceRoutes.of(rule.server).of(rule.account);
        // Two bundles with status 3 are seeded: a German one with an address and a business end
        // user, and a French one that must not be offered for a German number.
        records.bundles.add(new JSONObject("{\"bundleId\":\"BU1\",\"addressId\":\"AD1\",\"country\":\"DE\",\"numberType\":\"local\","
                + "\"status\":3,\"description\":\"Berlin office\",\"createDate\":\"1700000000000\",\"EndUserInfo\":{\"userType\":\"business\"}}"));
        records.bundles.add(new JSONObject("{\"bundleId\":\"BU2\",\"country\":\"FR\",\"numberType\":\"local\",\"status\":3,"
                + "\"description\":\"Paris office\",\"createDate\":\"1700000000000\"}"));
        Activity a = start(RegulatoryCompliancePickOptionActivity.class);
        // The profile row's text is the description, a newline, then "Business Profile (" plus
        // created_at applied to the formatted date, and a closing bracket; shows() only matches a
        // TextView's whole text, so the string must match exactly.
        String profile = "Berlin office\nBusiness Profile (" + context.getString(R.string.created_at, TextHelper.formatDate(1700000000000L)) + ")";
        await(() -> shows(a, profile));
        assertTrue(shows(a, context.getString(R.string.rc_register_option_descr, "a business")));
        // The replacement gives "Paris office\n Profile (...)", with a space before Profile
        // because the French bundle has no business user type; its absence shows that bundles for
        // other countries are filtered out.
        assertFalse(shows(a, profile.replace("Berlin office\nBusiness", "Paris office\n")));

        clickText(a, profile);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The store page is named by its class-name string, and the bundle and address ids of the
        // clicked profile must travel with the number.
        assertEquals("com.renrino.phoner.create_number_v2.CreateNumberStorePage", next.getComponent().getClassName());
        assertEquals("BU1", next.getStringExtra("bundleId"));
        assertEquals("AD1", next.getStringExtra("addressId"));
        assertEquals("+4930123456", next.getStringExtra("numberToPurchase"));
    }

    /** The screen the activity opened last, opened with its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aGermanNumberOffersTheServersWaysToRegister() {
        // The flow starts at the country picker with DE preset; each later screen is built only
        // from the intent its predecessor actually started.
        Activity countries = Robolectric.buildActivity(CreateNumberPickCountry.class,
                CreateNumberPickCountry.createIntentWithOptions(context, "DE", false, false)).setup().get();
        Activity numbers = next(countries, CreateNumberPickNumber.class);
        // The number must be formatted the way the list displays it, because shows() and
        // clickText() compare a view's full text.
        String number = PhoneFormatter.formatNumber("+49305550100");
        await(() -> shows(numbers, number));
        clickText(numbers, number);
        Activity overview = next(numbers, RegulatoryComplianceOverview1Activity.class);
        clickText(overview, context.getString(R.string.rc_continue));
        Activity steps = next(overview, RegulatoryComplianceOverview2Activity.class);
        clickText(steps, context.getString(R.string.rc_continue));
        Activity pick = next(steps, RegulatoryCompliancePickOptionActivity.class);
        // The options are filled in from the server reply, so the content group has to become
        // visible before any option can be clicked.
        await(() -> pick.findViewById(R.id.contentGroup).getVisibility() == View.VISIBLE);
        // Unlike the single option packed by start(), the server here also offers an individual
        // option.
        assertTrue(shows(pick, context.getString(R.string.rc_register_option_descr, "an individual")));
        clickText(pick, context.getString(R.string.rc_register_option_descr, "a business"));
        Activity form = next(pick, RegulatoryComplianceEnterFieldsActivity.class);
        // The form's input fields are found by their view tags, so these tags must stay in step
        // with the field names the requirements produce.
        assertTrue(form.getWindow().getDecorView().findViewWithTag("business_name") != null);
        assertTrue(form.getWindow().getDecorView().findViewWithTag("business address (proof of address)") != null);
    }
}
