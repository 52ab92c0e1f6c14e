/*
 * Tests the contacts list screen against the two contacts TestContacts installs. It covers
 * browsing and searching with the contacts permission granted, the allow-access prompt when the
 * permission is missing or denied, and returning a picked contact to the new-message screen.
 * Permission is granted through the application's Robolectric shadow, and permission replies are
 * delivered by calling onRequestPermissionsResult directly.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.android.material.chip.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    @Before
    public void contacts() {
        // The search test relies on "bob" matching only Bob Stone, and the picker test relies on
        // Ada's number.
        TestContacts.install("Ada Lovelace", "+13125550188", "Bob Stone", "+13125550199");
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void browsesSearchesAndAddsContacts() {
        grant();
        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        await(() -> shows(a, "Ada Lovelace") && shows(a, "Bob Stone"));
        // The add-contact menu item starts an ACTION_INSERT intent.
        shadowOf(a).clickMenuItem(R.id.menu_add_contact);
        assertEquals(Intent.ACTION_INSERT, shadowOf(a).getNextStartedActivity().getAction());

        // A search intent opens the same screen filtered by its query and titled with it.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bob");
        ContactListActivity results = Robolectric.buildActivity(ContactListActivity.class, search).setup().get();
        await(() -> shows(results, "Bob Stone"));
        assertFalse(shows(results, "Ada Lovelace"));
        assertEquals("Results for \"bob\"", results.getTitle().toString());
    }

    /**
     * Checks that the prompt is showing, taps allow, checks that READ_CONTACTS was requested, and
     * returns the request so the caller can answer it with its own result.
     */
    private static ShadowActivity.PermissionsRequest askFromThePrompt(ContactListActivity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_permission_layout).getVisibility());
        a.findViewById(R.id.allow_access_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        return asked;
    }

    @Test
    public void asksForTheContactsPermissionAndShowsThemOnceGranted() {
        ContactListActivity denied = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = askFromThePrompt(denied);
        // A denial leaves the prompt in place.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, denied.findViewById(R.id.no_permission_layout).getVisibility());

        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        asked = askFromThePrompt(a);
        // The permission is granted on the shadow before the granted reply, so the contacts can
        // actually be read once the screen loads them.
        grant();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, a.findViewById(R.id.no_permission_layout).getVisibility());
        await(() -> shows(a, "Ada Lovelace"));
    }

    @Test
    public void returnsThePickedContactToTheNewMessage() {
        grant();
        // The new-message screen for the account's number; its add-contact button starts the list
        // for a result.
        ActivityController<CreateNewMessageActivity> c = Robolectric.buildActivity(CreateNewMessageActivity.class,
                CreateNewMessageActivity.createIntent(RuntimeEnvironment.getApplication(), "+12125550100")).setup();
        CreateNewMessageActivity message = c.get();
        message.findViewById(R.id.add_contact_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(message).getNextStartedActivityForResult();
        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class, picker.intent).setup().get();
        await(() -> shows(a, "Ada Lovelace"));
        // Clicking a contact finishes the list with the contact's number in the PhoneNumber extra.
        ServerRule.clickText(a, "Ada Lovelace");
        assertTrue(a.isFinishing());
        Intent picked = shadowOf(a).getResultIntent();
        assertEquals("+13125550188", picked.getStringExtra("PhoneNumber"));
        // The list's result is handed back to the message screen, which shows the contact's name
        // on the recipient chip.
        shadowOf(message).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertEquals("Ada Lovelace", ((Chip) message.findViewById(R.id.recipient_chip)).getText().toString());
        c.pause().stop().destroy();  // its resend receiver would outlive the test
    }
}
