/*
 * Tests of MainActivity as started by the launcher or by a view intent, run against ServerRule's
 * test server and the session stored in PhonerSdk. Most tests add one or two numbers to the rule's
 * account and start the activity through start, which waits until the header shows the expected
 * number. They then drive the bottom navigation, the number dropdown, the coach marks or results
 * from launched screens. Robolectric only records the activities MainActivity starts. So each test
 * reads the started intent, builds the next activity itself where needed and passes that
 * activity's result back with receiveResult.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.euicc.EuiccManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrino.phoner.create_number_v2.CreateNumberPickCountry;
import com.renrino.phoner.create_number_v2.CreateNumberStorePage;
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberCapability;
import com.renrino.phoner.utils.ColorUtils;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start and the main screen's own jobs, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * In the tests that own both numbers, dropdown row 1 selects SECOND.
     */
    private static final String FIRST = "+12125550100", SECOND = "+13105550101";
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The same action, category and component a home-screen launcher uses, so MainActivity takes
     * its plain start path rather than a link path.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** MainActivity started with this intent, once it shows the number. */
    private MainActivity start(Intent intent, String number) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup runs create through resume, but the header text is filled in later. The wait
        // therefore compares it with the formatted display name of the expected number.
        await(() -> selected(a).equals(PhoneFormatter.getDisplayName(number).toString()));
        return a;
    }

    private static String selected(MainActivity a) {
        return ((TextView) a.findViewById(R.id.selectedNumberText)).getText().toString();
    }

    private static Fragment tab(MainActivity a, int tag) {
        // Tabs are fragments looked up by tag strings from resources, so each tab's hidden state
        // can be read separately.
        return a.getSupportFragmentManager().findFragmentByTag(a.getString(tag));
    }

    private static int checkedColor(MainActivity a) {
        // Reads the navigation tint for the checked state, which the dropdown test expects to
        // follow the selected number's color; getColorForState returns 0 if that state has no
        // color.
        return ((BottomNavigationView) a.findViewById(R.id.navigationView)).getItemIconTintList()
                .getColorForState(new int[]{android.R.attr.state_checked}, 0);
    }

    /** Clicks the dropdown's row at this position (from the end when negative). */
    private static void pickRow(MainActivity a, int position) {
        a.findViewById(R.id.numberDropdownView).performClick();
        ListView list = a.findViewById(R.id.numberList);
        // A negative position counts from the end. With 3 rows, -1 becomes 3 + -1 = 2, the last
        // row.
        list.performItemClick(null, position < 0 ? list.getCount() + position : position, -1);
    }

    @Test
    public void loggedOutStartOpensSignupAndLoginOpensMain() throws Exception {
        // Creates the account on the server through its signup route, then gives it FIRST so the
        // main screen shown after login has a number to wait for.
        rule.post("account/signup", "", new JSONObject().put("username", "bob").put("password", "secret1"));
        for (PhonerServer.Account account : rule.server.accounts) {
            if ("bob".equals(account.username)) account.numbers.put(FIRST, new java.util.HashMap<>());
        }
        // Clearing the token and user id leaves the session logged out, so the launcher start
        // sends the user to signup.
        PhonerSdk.setToken("");
        PhonerSdk.setUserId("");
        // Only create is run: the activity starts SignupOrLoginActivity in SIGNUP mode and
        // finishes there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher()).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SignupOrLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SIGNUP", String.valueOf(next.getSerializableExtra("loginMode")));
        assertTrue(main.isFinishing());

        SignupOrLoginActivity login = Robolectric.buildActivity(SignupOrLoginActivity.class, next).setup().get();
        clickText(login, "Log in");  // "Already have an account?"
        ((EditText) login.findViewById(R.id.usernameInput)).setText("bob");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret1");
        clickText(login, "Log in");
        // The login request is asynchronous. The wait ends once the login screen has started its
        // next activity, and that intent is then run as MainActivity, which must show FIRST.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        start(shadowOf(login).getNextStartedActivity(), FIRST);
        assertEquals("bob", PhonerSdk.getUsername());
    }

    @Test
    public void tabsSwitchAndTheLastIsRestored() {
        shadowOf(context.getSystemService(EuiccManager.class)).setIsEnabled(true);  // the data tab
        rule.addNumber(FIRST);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity a = c.get();
        BottomNavigationView nav = a.findViewById(R.id.navigationView);
        // Menu item ids 5, 0, 1, 2 and 3 match, in order, the tags for data, home, phone, messages
        // and contacts. Contacts (id 3) is therefore the last tab selected.
        int[] items = {5, 0, 1, 2, 3};
        int[] tags = {R.string.fragment_tag_data, R.string.fragment_tag_home, R.string.fragment_tag_phone,
                R.string.fragment_tag_messages, R.string.fragment_tag_contacts};
        assertEquals(items.length, nav.getMenu().size());  // the share tab is only in the SMS-first layout
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            await(() -> true);
            // After each switch only the tab at index i is visible and every other tab is hidden.
            for (int j = 0; j < tags.length; j++) assertEquals(i != j, tab(a, tags[j]).isHidden());
            // the data tab's plans arrive before the screen closes
            if (i == 0) await(() -> !tab(a, R.string.fragment_tag_data).requireView().findViewById(R.id.fragmentLoadingBar).isShown());
        }
        c.pause().stop().destroy();
        // The activity is destroyed and rebuilt without a saved-state bundle, yet contacts (id 3)
        // comes back selected. The last tab is therefore kept outside the instance state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertEquals(3, ((BottomNavigationView) again.findViewById(R.id.navigationView)).getSelectedItemId());
        assertFalse(tab(again, R.string.fragment_tag_contacts).isHidden());
        assertTrue(tab(again, R.string.fragment_tag_home).isHidden());
    }

    @Test
    public void coachMarksShowOnceThenMarkedShown() {
        rule.addNumber(FIRST);
        assertFalse(PhonerSdk.isOverlayShown(0));
        MainActivity a = start(launcher(), FIRST);
        await(() -> PhonerSdk.isOverlayShown(0));  // home: shown on the first start, then marked
        // By the time the mark is set, the overlay container is gone again.
        assertEquals(android.view.View.GONE, a.findViewById(R.id.overlayInstructions).getVisibility());
        BottomNavigationView nav = a.findViewById(R.id.navigationView);
        // Selecting item 2 marks coach-mark index 3; selecting item 1 afterwards opens the dialer.
        nav.setSelectedItemId(2);
        await(() -> PhonerSdk.isOverlayShown(3));  // messages
        nav.setSelectedItemId(1);
        await(() -> true);
        assertFalse(PhonerSdk.isOverlayShown(2));  // the dialer hosts no coach marks
    }

    @Test
    public void aFinishedCoachMarkWalkIgnoresLaterTaps() {
        rule.addNumber(FIRST);
        System.setProperty("robolectric.createActivityContexts", "true");  // the card reads the activity's display, as on a device
        MainActivity a;
        try {
            a = start(launcher(), FIRST);
        } finally {
            // The property is cleared in finally, so activities built later in the same JVM do not
            // get activity contexts even if start fails.
            System.clearProperty("robolectric.createActivityContexts");
        }
        OverlayInstructionFragment walk = new OverlayInstructionFragment();
        // A fresh walk fragment is committed at once, so it is attached before instructions are
        // added and the walk starts.
        a.getSupportFragmentManager().beginTransaction().add(walk, "walk").commitNow();
        walk.addInstruction(new OverlayInstructionFragment.OverlayInstruction("Title", "Body", a.findViewById(R.id.navigationView)));
        android.view.View parent = a.findViewById(R.id.overlayInstructions);
        parent.setVisibility(android.view.View.VISIBLE);
        int[] finished = {0};
        // The finish callback counts how many times the walk reports that it is complete.
        walk.startOverlayInstructions(a.findViewById(R.id.overlayAnchor), () -> finished[0]++, 0, 0);
        await(() -> ServerRule.shows(a, "Body"));
        parent.performClick();  // a tap anywhere acts as Done on the one card
        parent.performClick();  // the walk is over: a later tap does nothing
        // Two taps give one completion: the tap after the only card has been dismissed does not
        // run the callback again.
        assertEquals(1, finished[0]);
    }

    @Test
    public void dropdownChoosesTheActiveNumberAndRecolours() {
        // Each number carries a different color attribute, so the two numbers tint the navigation
        // differently.
        rule.addNumber(FIRST, "color", "1");
        rule.addNumber(SECOND, "color", "3");
        MainActivity a = start(launcher(), FIRST);
        assertEquals(ColorUtils.getNumberColor(FIRST), checkedColor(a));
        // Picking row 1 (SECOND) changes the selected number, the header text and the navigation
        // tint together.
        pickRow(a, 1);
        assertEquals(SECOND, PhoneFormatter.getSelectedNumber());
        assertEquals(PhoneFormatter.getDisplayName(SECOND).toString(), selected(a));
        assertEquals(ColorUtils.getNumberColor(SECOND), checkedColor(a));
        assertNotEquals(ColorUtils.getNumberColor(FIRST), checkedColor(a));
    }

    @Test
    public void newNumberFromTheDropdownIsSelected() {
        rule.addNumber(FIRST);
        MainActivity a = start(launcher(), FIRST);
        pickRow(a, -1);  // "Choose a number"
        // The last row starts the country picker; the intent is kept so the purchase result can be
        // returned against it.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateNumberPickCountry.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).clearNextStartedActivities();  // the business-texting intro shown on start
        CreateNumberStorePage store = CreateNumberStorePageTest.subscribe(new Intent(a, CreateNumberStorePage.class)
                .putExtra("numberToPurchase", SECOND).putExtra("numberType", "local").putExtra("countryCode", "US")
                .putExtra("numberFeatures", new NumberCapability(true, true, false)));  // the number picked there, bought by subscription
        // The store page's result intent goes back with result code 21012, the same code the
        // upgrade test waits for the store to set. The header then switches to SECOND.
        shadowOf(a).receiveResult(pick, 21012, shadowOf(store).getResultIntent());
        await(() -> selected(a).equals(PhoneFormatter.getDisplayName(SECOND).toString()));
        assertEquals(SECOND, PhoneFormatter.getSelectedNumber());
    }

    @Test
    public void aFreeNumbersBannerInTheDropdownOpensItsUpgrade() {
        // A number flagged isFree makes the opened dropdown show the upgrade banner.
        rule.addNumber(FIRST, "isFree", "true");
        MainActivity a = start(launcher(), FIRST);
        a.findViewById(R.id.numberDropdownView).performClick();
        await(() -> ServerRule.shows(a, a.getString(R.string.upgrade_free_number)));
        clickText(a, a.getString(R.string.upgrade_free_number));
        Intent upgrade = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateNumberStorePage.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade opens the store page with the number to renew rather than the country
        // picker.
        assertEquals(FIRST, upgrade.getStringExtra("numberToRenew"));
        shadowOf(a).clearNextStartedActivities();  // the business-texting intro shown on start
        CreateNumberStorePage store = CreateNumberStorePageTest.open(rule, 1000, upgrade);
        clickText(store, CreateNumberStorePageTest.ONE_MONTH);
        // Once the store sets 21012, that result is passed to MainActivity. MainActivity shows the
        // upgraded message, and the server no longer holds isFree for the number.
        await(() -> shadowOf(store).getResultCode() == 21012);
        shadowOf(a).receiveResult(upgrade, 21012, shadowOf(store).getResultIntent());
        assertEquals(a.getString(R.string.number_upgraded, FIRST), dialogMessage());
        assertNull(rule.account.numbers.get(FIRST).get("isFree"));
    }

    @Test
    public void freeNumberOfferOpensTheFreeCountryPicker() {
        PhonerSdk.markOverlayShown(0);  // seen on an earlier start: coach marks on screen hold the offer back
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // No number is added to this account, and a dialog is expected once the activity starts.
        await(() -> dialogMessage() != null);
        clickInDialog(a.getString(R.string.next));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateNumberPickCountry.class.getName(), next.getComponent().getClassName());
        // Next opens the country picker for the US, limited to free numbers.
        assertEquals("US", next.getStringExtra("countryCode"));
        assertTrue(next.getBooleanExtra("onlyGetFreeNumbers", false));
    }

    @Test
    public void telLinkOpensTheDialerWithItsNumber() {
        rule.addNumber(FIRST);
        // A tel: view intent still waits for FIRST in the header, then lands on the phone tab (id
        // 1) instead of the restored tab.
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5551234")), FIRST);
        assertEquals(1, ((BottomNavigationView) a.findViewById(R.id.navigationView)).getSelectedItemId());
        Fragment dialer = tab(a, R.string.fragment_tag_phone);
        assertFalse(dialer.isHidden());
        TextView field = dialer.requireView().findViewById(R.id.numberText);
        assertTrue(field.getText().toString().replaceAll("\\D", "").endsWith("5551234"));  // after the country code

        // Here the plus sign arrives percent-encoded as %2B, and the dialer shows the decoded
        // international number in its formatted form.
        MainActivity encoded = start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B13105550177")), FIRST);
        TextView shown = tab(encoded, R.string.fragment_tag_phone).requireView().findViewById(R.id.numberText);
        assertEquals("+1 310-555-0177", shown.getText().toString().trim());
    }

    /** The settings screen, opened from the home tab, and the intent it was started with. */
    private static Intent openSettings(MainActivity a) {
        clickText(a, "Settings");
        // The intent is returned so the test can pass a result for it back to MainActivity.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(GeneralSettingsActivity.class.getName(), settings.getComponent().getClassName());
        return settings;
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() throws Exception {
        rule.addNumber(FIRST);
        rule.addNumber(SECOND);
        MainActivity a = start(launcher(), FIRST);
        // SECOND is selected before logging out, so the later start proves the next account shows
        // its own number and not a leftover selection.
        pickRow(a, 1);
        // Result code 100 returned for the settings screen makes MainActivity start login in
        // LOGIN_USERNAME mode, finish and clear the session.
        shadowOf(a).receiveResult(openSettings(a), 100, null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupOrLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOGIN_USERNAME", String.valueOf(next.getSerializableExtra("loginMode")));
        assertTrue(a.isFinishing());
        assertFalse(PhonerSdk.isLoggedIn());

        // another account logs in: its main screen shows its own number
        shadowOf(a).clearNextStartedActivities();  // the business-texting intro shown on start
        rule.post("account/signup", "", new JSONObject().put("username", "bob").put("password", "secret1"));
        for (PhonerServer.Account account : rule.server.accounts) {
            if ("bob".equals(account.username)) account.numbers.put("+13125550102", new java.util.HashMap<>());
        }
        SignupOrLoginActivity login = Robolectric.buildActivity(SignupOrLoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.usernameInput)).setText("bob");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("secret1");
        clickText(login, "Log in");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // start waits for the new account's number in the header, so a stale selection would make
        // it time out.
        start(shadowOf(login).getNextStartedActivity(), "+13125550102");
    }

    @Test
    public void restoreFromReceiptsWithNoneShowsTheError() {
        rule.addNumber(FIRST);
        MainActivity a = start(launcher(), FIRST);
        // Result code 101 from settings starts a login that is forced to restore from receipts.
        shadowOf(a).receiveResult(openSettings(a), 101, null);
        Intent restore = shadowOf(a).getNextStartedActivity();
        assertTrue(restore.getBooleanExtra("forceLoginWithReceipt", false));
        SignupOrLoginActivity login = Robolectric.buildActivity(SignupOrLoginActivity.class, restore).setup().get();
        await(login::isFinishing);  // no purchases on this device
        // The login screen's own result code is passed back. With no purchases, MainActivity shows
        // the no-purchases error dialog.
        shadowOf(a).receiveResult(restore, shadowOf(login).getResultCode(), null);
        assertEquals(a.getString(R.string.error_no_purchases_found), dialogMessage());
    }
}
