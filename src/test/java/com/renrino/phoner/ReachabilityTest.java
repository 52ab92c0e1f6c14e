/*
 * Walks the app's navigation under Robolectric. Each test builds MainActivity for an account with
 * an unexpired number and then clicks buttons, texts, dialog entries and menu items, asserting
 * after each step which activity was started. Robolectric only records started activities, so
 * opened() takes the recorded intent and checks its class, and hop() builds the next activity from
 * that intent so the walk can go on from the new instance. Because getNextStartedActivity removes
 * the intent it returns, every check consumes one start and the next check sees the following one.
 * The very tall screen qualifier gives lists room to lay out rows far down the page, where the
 * text lookups search.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrino.phoner.a2p10dlc.ATenFormActivity;
import com.renrino.phoner.a2p10dlc.ATenIntroActivity;
import com.renrino.phoner.create_number_v2.*;
import com.renrino.phoner.data_plan.*;
import com.renrino.phoner.number_verification.NumberVerificationActivity;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.server.ComplianceRoutes;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/** Each screen opens from its place in the app, starting from the main screen as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ReachabilityTest {
    private static final String MINE = "+12125550100";
    /**
     * Current epoch millis plus 86,400,000 ms, one day ahead, as a string; it is passed as the
     * number's expirationDate.
     */
    private static final String LATER = String.valueOf(System.currentTimeMillis() + 86_400_000L);
    @Rule
    public ServerRule rule = new ServerRule();

    /** The main screen of an account with a number, once it shows the number; it opens the business-texting intro at once. */
    private MainActivity main() {
        // The wait on "212" ends once the main screen shows MINE. The intro that opens at launch
        // is then consumed here, so later checks on the main screen see only the screens the test
        // itself opens.
        rule.addNumber(MINE, "expirationDate", LATER);
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        await(() -> ((TextView) m.findViewById(R.id.selectedNumberText)).getText().toString().contains("212"));
        assertTrue(opened(m, ATenIntroActivity.class).getBooleanExtra("firstTime", false));
        return m;
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Asserts the screen the activity started last and opens it with its intent. */
    private static <T extends Activity> T hop(Activity from, Class<T> screen) {
        // Builds the screen through setup() from the exact intent that was checked, so any extras
        // the caller set reach it.
        return Robolectric.buildActivity(screen, opened(from, screen)).setup().get();
    }

    /** Asserts the screen the activity started last. */
    private static Intent opened(Activity from, Class<?> screen) {
        // Peeking inside the poll leaves the queue untouched until something has started; only
        // then is the intent removed and its class compared.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(Activity a, int text, String suffix) {
        // Some labels are rendered with trailing spaces, so callers pass "   " as the suffix to
        // match the shown text exactly.
        clickText(a, a.getString(text) + suffix);
    }

    /** Clicks the view and asserts the screen it opens. */
    private static void press(Object root, int id, Activity from, Class<?> screen) {
        (root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id)).performClick();
        opened(from, screen);
    }

    /** Clicks the text and asserts the screen it opens. */
    private static void opens(Activity a, int text, Class<?> screen) {
        click(a, text, "");
        opened(a, screen);
    }

    private static BottomNavigationView nav(MainActivity m) {
        return m.findViewById(R.id.navigationView);
    }

    private static View tab(MainActivity m, int tag) {
        // Looks the fragment up by its tag string resource and returns its root view, so the tab
        // must already have been added.
        return m.getSupportFragmentManager().findFragmentByTag(m.getString(tag)).getView();
    }

    private static GeneralSettingsActivity settings(MainActivity m) {
        // General settings are reached from the home tab's settings button rather than from a
        // menu.
        tab(m, R.string.fragment_tag_home).findViewById(R.id.settingsButton).performClick();
        return hop(m, GeneralSettingsActivity.class);
    }

    @Test
    public void settingsHubsOpenTheirScreens() {
        MainActivity m = main();
        m.findViewById(R.id.phoneButton).performClick();
        // Number settings are reached through the phone button and a dialog option. The following
        // opens() calls all click on the same NumberSettingsActivity instance, because a recorded
        // start never replaces it.
        clickInDialog(m.getString(R.string.number_settings));
        NumberSettingsActivity number = hop(m, NumberSettingsActivity.class);
        opens(number, R.string.name_this_number, SimpleInputActivity.class);
        opens(number, R.string.do_not_disturb, DoNotDisturbActivity.class);
        opens(number, R.string.ringtone, SoundSelectionActivity.class);
        click(number, R.string.forwarding_voice_mail, "");
        Activity forward = hop(number, CallForwardNumberSettingsActivity.class);
        opens(forward, R.string.title_customize_voice_greeting, VoiceRecordingActivity.class);

        GeneralSettingsActivity general = settings(m);
        opens(general, R.string.set_up_now, SetUserNamePasswordActivity.class);
        click(general, R.string.permissions, "   ");
        opened(general, GrantPermissionsActivity.class);
        click(general, R.string.setup_call_forwarding, "");
        Activity global = hop(general, CallForwardGlobalSettingsActivity.class);
        opens(global, R.string.on_caps, NumberVerificationActivity.class);
    }

    @Test
    public void idVerificationAndBusinessTextingOpenFromSettings() throws Exception {
        // Seeds one compliance bundle with country DE for the account, so the verification country
        // list has a "Germany" row whose bundle list shows "Berlin office".
        ComplianceRoutes.of(rule.server).of(rule.account).bundles.add(new JSONObject("{\"bundleId\":\"BU1\",\"country\":\"DE\","
                + "\"numberType\":\"local\",\"status\":3,\"description\":\"Berlin office\",\"createDate\":\"1700000000000\"}"));
        MainActivity m = main();
        GeneralSettingsActivity general = settings(m);
        click(general, R.string.manage_id_verification, "");
        Activity countries = hop(general, VerificationStatusCountryListActivity.class);
        await(() -> shows(countries, "Germany"));
        clickText(countries, "Germany");
        Activity bundles = hop(countries, VerificationStatusBundleListActivity.class);
        await(() -> shows(bundles, "Berlin office"));
        clickText(bundles, "Berlin office");
        hop(bundles, VerificationStatusDetailsActivity.class);

        // The a2p entry goes back to the same settings instance, since the verification chain
        // above never left it.
        click(general, R.string.manage_a2p_registration, "   ");
        Activity intro = hop(general, ATenIntroActivity.class);
        click(intro, R.string.continue_label, "");
        hop(intro, ATenFormActivity.class);
    }

    @Test
    public void aNewNumberIsPickedAndBoughtOrRegisteredFirst() {
        // The US path runs country, the "local" type dialog, area, area code and number, and ends
        // on the store page. The same countries instance is then reused for Germany, which leads
        // to the regulatory compliance overview, and for the United Kingdom, which leads to
        // address selection.
        MainActivity m = main();
        m.findViewById(R.id.contactsButton).performClick();
        Activity countries = hop(m, CreateNumberPickCountry.class);
        await(() -> shows(countries, "United States"));
        clickText(countries, "United States");
        clickInDialog("local");
        Activity areas = hop(countries, CreateNumberPickArea.class);
        await(() -> shows(areas, "New York"));
        clickText(areas, "New York");
        Activity codes = hop(areas, CreateNumberPickAreaCode.class);
        await(() -> shows(codes, "646"));
        clickText(codes, "646");
        Activity numbers = hop(codes, CreateNumberPickNumber.class);
        await(() -> shows(numbers, "+1 646-555-0103"));
        clickText(numbers, "+1 646-555-0103");
        opened(numbers, CreateNumberStorePage.class);

        clickText(countries, "Germany");
        Activity german = pickNumber(countries, "+49305550100");
        Activity overview = hop(german, RegulatoryComplianceOverview1Activity.class);
        press(overview, R.id.privacyPolicyText, overview, WebViewerActivity.class);
        click(overview, R.string.rc_continue, "");
        Activity steps = hop(overview, RegulatoryComplianceOverview2Activity.class);
        opens(steps, R.string.rc_continue, RegulatoryCompliancePickOptionActivity.class);

        clickText(countries, "United Kingdom");
        Activity british = pickNumber(countries, "+4477005550100");
        Activity addresses = hop(british, SelectAddressActivity.class);
        press(addresses, R.id.addAddress, addresses, AddAddressActivity.class);
    }

    private static Activity pickNumber(Activity countries, String number) {
        // Pending main-thread tasks from the country click run before the started screen is looked
        // up.
        ShadowLooper.idleMainLooper();
        Activity numbers = hop(countries, CreateNumberPickNumber.class);
        // The list shows numbers through PhoneFormatter, so the raw number is formatted the same
        // way before matching it as text.
        String shown = PhoneFormatter.formatNumber(number);
        await(() -> shows(numbers, shown));
        clickText(numbers, shown);
        return numbers;
    }

    @Test
    public void messagesAndCallsOpenTheirScreens() throws Exception {
        String other = "+13125550177";
        PhonerServer.Account[] sender = new PhonerServer.Account[1];
        // A second account sends a picture to MINE before the main screen opens, so the messages
        // tab has exactly one conversation, whose thread shows one image row.
        String session = rule.server.createAnonymousAccount(sender);
        sender[0].numbers.put(other, new HashMap<>());
        sender[0].texts = 10;
        rule.addNumber(MINE);
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Path.of("src/main/res/drawable/ic_launcher.png"));
        rule.post("messages/send", session, new JSONObject().put("from", other).put("to", MINE)
                .put("mimeType", "image/png").put("data", java.util.Base64.getEncoder().encodeToString(png)));
        MainActivity m = main();
        press(m, R.id.smsButton, m, CreateNewMessageActivity.class);
        // The bottom navigation is switched by item id: 2 for the messages tab here, and 1 for the
        // dialer below.
        nav(m).setSelectedItemId(2);
        RecyclerView inbox = tab(m, R.string.fragment_tag_messages).findViewById(R.id.messageList);
        await(() -> inbox.getChildCount() == 1);
        inbox.getChildAt(0).performClick();
        MessageThreadActivity thread = hop(m, MessageThreadActivity.class);
        RecyclerView list = thread.findViewById(R.id.list_messages);
        await(() -> list.getChildCount() == 1
                && ((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.message_image)).getDrawable() != null);  // the picture fetched
        list.getChildAt(0).performClick();
        opened(thread, ImageViewerActivity.class);
        shadowOf(thread).clickMenuItem(R.id.menu_get_info);
        opened(thread, LookupDetailsActivity.class);

        nav(m).setSelectedItemId(1);
        View dialer = tab(m, R.string.fragment_tag_phone);
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9};
        // Each digit character is mapped to its key by subtracting '0', so '3' clicks keys[3],
        // which is R.id.button3.
        for (char digit : "3125550177".toCharArray()) dialer.findViewById(keys[digit - '0']).performClick();
        press(dialer, R.id.callButton, m, VoipCallActivity.class);
        press(dialer, R.id.infoButton, m, LookupDetailsActivity.class);
        press(dialer, R.id.flagButton, m, PriceListActivity.class);
        press(dialer, R.id.contactsButton, m, ContactListActivity.class);
    }

    @Test
    public void creditsLeadToTheStoreAndItsSubscriptions() {
        // The store is stocked and paid billing is turned on before the main screen opens, so the
        // credit purchase below can complete.
        rule.stockStore();
        BillingClient.setPaid(true);
        MainActivity m = main();
        tab(m, R.string.fragment_tag_home).findViewById(R.id.primaryButton).performClick();
        Intent buy = opened(m, BuyCreditsActivity.class);
        BuyCreditsActivity credits = Robolectric.buildActivity(BuyCreditsActivity.class, buy).setup().get();
        await(() -> shows(credits, "$4.99"));
        clickText(credits, "$4.99");
        // Clicking the price leads to CreditsAddedActivity, whose exchange button sets a result
        // code. The test passes that code back by hand, first to the credits screen and then, as
        // the credits screen's own result, to the main screen. The main screen then starts
        // StoreActivity, which must open BuySubsActivity with no further click.
        Intent addedIntent = opened(credits, CreditsAddedActivity.class);
        CreditsAddedActivity added = Robolectric.buildActivity(CreditsAddedActivity.class, addedIntent).setup().get();
        added.findViewById(R.id.exchange_credits_button).performClick();
        shadowOf(credits).receiveResult(addedIntent, shadowOf(added).getResultCode(), null);
        shadowOf(m).receiveResult(buy, shadowOf(credits).getResultCode(), null);
        Activity store = hop(m, StoreActivity.class);
        opened(store, BuySubsActivity.class);
    }
}
