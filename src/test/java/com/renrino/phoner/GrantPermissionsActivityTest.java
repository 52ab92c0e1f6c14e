/*
 * Robolectric tests of GrantPermissionsActivity, which asks for the contacts and microphone
 * permissions and opens the app's notification settings. Each test builds the activity from one of
 * its two intent factories and changes the permissions granted on the shadow application. The
 * checks then come after a pause and resume, so the screen reflects the new grants. The boolean
 * given to the factory selects onboarding mode, where a skip control is visible and the activity
 * finishes once both permissions are granted.
 */
package com.renrino.phoner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GrantPermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void grantsContactsAndOpensNotificationSettingsFromSettings() {
        ActivityController<GrantPermissionsActivity> c = Robolectric.buildActivity(GrantPermissionsActivity.class,
                GrantPermissionsActivity.Companion.createIntent(app, false)).setup();
        GrantPermissionsActivity a = c.get();
        a.findViewById(R.id.contactsEnableButton).performClick();
        // The click goes through the real permission request, so the shadow records it; its
        // request code and permissions are fed back into onRequestPermissionsResult below.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Granting on the shadow application is what later permission checks see; the result
        // callback on its own grants nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        c.pause().resume();
        // After resume the allowed marker replaces the enable button for contacts.
        assertEquals(View.VISIBLE, a.findViewById(R.id.contactsAllowedButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.contactsEnableButton).getVisibility());

        a.findViewById(R.id.notificationEnableButton).performClick();
        // The notification button starts the system app-notification settings screen, identified
        // by its action and the package extra.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void onboardingEndsOnceEverythingIsGranted() {
        ActivityController<GrantPermissionsActivity> c = Robolectric.buildActivity(GrantPermissionsActivity.class,
                GrantPermissionsActivity.newIntent(app, true)).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.base_skip).getVisibility());
        // Not finishing yet, because neither permission has been granted at this point.
        assertTrue(!c.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        c.pause().resume();
        // With both required permissions granted, resuming in onboarding mode ends the activity.
        assertTrue(c.get().isFinishing());
    }
}
