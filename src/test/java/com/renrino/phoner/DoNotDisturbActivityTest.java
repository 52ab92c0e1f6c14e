/*
 * Tests the do-not-disturb screen of a number against the per-number settings map on ServerRule's
 * fake server. A window is saved there as start and end times joined by colons, and an empty
 * string means off.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.android.material.timepicker.MaterialTimePicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setsAWindowFromThePickerThenTurnsItOff() {
        Map<String, String> settings = rule.addNumber("+12125550100", "doNotDisturb", "22:00:07:00");
        DoNotDisturbActivity a = Robolectric.buildActivity(DoNotDisturbActivity.class,
                DoNotDisturbActivity.DoNotDisturbLauncher.newIntent(context, "+12125550100", 0)).setup().get();
        a.findViewById(R.id.end_time_text).performClick();
        // Runs the queued main-thread work so the picker dialog fragment is added before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        MaterialTimePicker picker = (MaterialTimePicker) a.getSupportFragmentManager().findFragmentByTag("timepickerDialog");
        // Minute 30 on the end time turns 07:00 into 07:30, which the server should then hold.
        picker.setMinute(30);
        picker.requireDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();
        // Advances the main looper by two seconds so work posted with a delay after the OK click
        // runs.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> "22:00:07:30".equals(settings.get("doNotDisturb")));

        clickText(a, a.getString(R.string.off));
        a.onBackPressed();  // leaving saves at once
        await(() -> "".equals(settings.get("doNotDisturb")));
    }

    @Test
    public void customizeSavesNoWindowUntilATimeIsPicked() {
        Map<String, String> settings = rule.addNumber("+12125550100");
        DoNotDisturbActivity a = Robolectric.buildActivity(DoNotDisturbActivity.class,
                DoNotDisturbActivity.DoNotDisturbLauncher.newIntent(context, "+12125550100", 0)).setup().get();
        // Choosing customize without picking a time must not send a window on leaving.
        clickText(a, a.getString(R.string.customize));
        a.onBackPressed();
        rule.addNumber("+12125550101");  // a request after the one that leaving would send
        assertNull(settings.get("doNotDisturb"));  // not "00:00:00:00", which is always on
    }
}
