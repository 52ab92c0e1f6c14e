/*
 * Tests of the contacts tab and of the dialer's contact picker. Device contacts are installed
 * through TestContacts before each test, and the READ_CONTACTS grant is given or withheld per
 * test. open adds one number to the rule's account, starts MainActivity and selects a tab; started
 * waits for and checks the next activity MainActivity launched. Contact rows are found and clicked
 * by their visible names. The action chosen in the row dialog leads to the call, new-message,
 * thread or picker screen, whose intent is then checked.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickInDialog;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrino.phoner.library.ContactLookup;
import com.renrino.phoner.models.AVContact;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The contacts tab (bottom-nav item 3) of the main screen, and the dialer's contact picker. */
@RunWith(RobolectricTestRunner.class)
public class MainContactsDataTest {
    @Rule
    public ServerRule rule = new ServerRule();

    @Before
    public void contacts() {
        // Two name/number pairs; one test installs a third contact before opening.
        TestContacts.install("Ada Lovelace", "+13125550188", "Bob Stone", "+13125550199");
    }

    private static void grant() {
        // Granting on the shadow application before open lets the tab load the contacts straight
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The main screen of an account with a number, on the given tab. */
    private MainActivity open(int tab) {
        rule.addNumber("+12125550100");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.navigationView)).setSelectedItemId(tab);
        return a;
    }

    private static Intent started(MainActivity a, Class<?> screen) {
        // peek leaves the intent in the queue while waiting, and it is then taken and checked.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void browsesSearchesAndAddsContacts() {
        grant();
        MainActivity a = open(3);
        await(() -> shows(a, "Ada Lovelace") && shows(a, "Bob Stone"));
        ((EditText) a.findViewById(R.id.search_field)).setText("bob");
        // Filtering happens asynchronously, so the test waits both for the match to remain and for
        // the other row to go.
        await(() -> shows(a, "Bob Stone") && !shows(a, "Ada Lovelace"));
        a.findViewById(R.id.add_contact_button).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForTheContactsPermissionAndShowsThemOnceGranted() {
        MainActivity a = open(3);
        // Without the grant the tab shows its no-permission layout in place of the list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_permission_layout).getVisibility());
        a.findViewById(R.id.allow_access_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        grant();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> shows(a, "Ada Lovelace"));
        assertEquals(View.GONE, a.findViewById(R.id.no_permission_layout).getVisibility());
    }

    @Test
    public void callsAContactFromTheDialer() {
        grant();
        MainActivity a = open(3);
        await(() -> shows(a, "Ada Lovelace"));
        clickText(a, "Ada Lovelace");
        clickInDialog(a.getString(R.string.call));
        // Calling a contact switches to the dialer tab (id 1). The main looper is then advanced
        // 200 ms before the call screen is expected to have started.
        assertEquals(1, ((BottomNavigationView) a.findViewById(R.id.navigationView)).getSelectedItemId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent call = started(a, VoipCallActivity.class);
        assertEquals("n:+12125550100", call.getStringExtra("from"));
        // The caller is the account's number tagged n:, and the callee is the contact's formatted
        // number tagged e:.
        assertEquals("e:+1 312-555-0188", call.getStringExtra("to"));
    }

    private static void message(MainActivity a, String name) {
        clickText(a, name);
        clickInDialog(a.getString(R.string.message));
    }

    @Test
    public void messagesAContactInANewMessageThenInItsThread() {
        grant();
        TestContacts.install("Ada Lovelace", "+13125550188", "Bob Stone", "+13125550199", "Cy Young", "+13125550166");
        MainActivity a = open(3);
        await(() -> shows(a, "Cy Young"));
        message(a, "Cy Young");
        // While the lookup has not loaded this contact, messaging opens the new-message screen
        // with the contact passed as a parcelable.
        AVContact cy = started(a, CreateNewMessageActivity.class).getParcelableExtra("otherContact");
        assertEquals("+13125550166", cy.getNumber());
        // the app reads the device's contacts once a conversation opens; Cy is then known
        ContactLookup.getInstance().load();
        message(a, "Cy Young");
        // Now the same action opens the thread directly, keyed by the e:-tagged number.
        assertEquals("e:+13125550166", started(a, MessageThreadActivity.class).getStringExtra("otherNumber"));
    }

    @Test
    public void putsAContactPickedFromTheListInTheDialer() {
        grant();
        MainActivity a = open(1);
        // The dialer tab's view is kept so its number field can be read after the picker result.
        View dialer = a.getSupportFragmentManager().findFragmentByTag(a.getString(R.string.fragment_tag_phone)).getView();
        dialer.findViewById(R.id.contactsButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // The picker is started for result with request code 42357, which receiveResult below
        // answers.
        assertEquals(42357, picker.requestCode);
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, picker.intent).setup().get();
        await(() -> shows(list, "Ada Lovelace"));
        clickText(list, "Ada Lovelace");
        // The list's result intent is returned as RESULT_OK, and the dialer shows the picked
        // number in its formatted form.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("+1 312-555-0188", ((TextView) dialer.findViewById(R.id.numberText)).getText().toString());
    }
}
