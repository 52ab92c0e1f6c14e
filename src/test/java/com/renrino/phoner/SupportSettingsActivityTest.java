/*
 * Checks the support settings screen's two kinds of link: "get help" opens a chooser over an email
 * to the support address, and the terms entry opens the in-app web viewer on the terms page.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportSettingsActivityTest {
    @Test
    public void emailsSupportAndOpensThePolicyPages() {
        SupportSettingsActivity a = Robolectric.buildActivity(SupportSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SupportSettingsActivity.class)).setup().get();
        clickText(a, a.getString(R.string.get_help));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The email intent is wrapped inside the chooser, so it is read from the chooser's
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(a.getString(R.string.support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        clickText(a, a.getString(R.string.terms));
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewerActivity.class.getName(), page.getComponent().getClassName());
        // The page address reaches the viewer as its "url" extra.
        assertEquals("https://www.company.example/terms-mobile/", page.getStringExtra("url"));
    }
}
