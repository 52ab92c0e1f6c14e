/*
 * Checks that the sound picker saves a number's ringtone and notification sound to the settings
 * map that rule.addNumber() returns for that number. It covers both ways a choice is saved:
 * leaving the screen at once, or staying on it for two seconds.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoundSelectionActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savesTheChosenRingtoneAndNotificationSound() {
        // The map is the server's live settings for the number, so each await below reads it
        // directly.
        Map<String, String> settings = rule.addNumber("+12125550100");
        SoundSelectionActivity ringtones = Robolectric.buildActivity(SoundSelectionActivity.class,
                SoundSelectionActivity.Companion.createRingtoneIntent(context, "+12125550100", 0)).setup().get();
        clickText(ringtones, "Chime");
        ringtones.onBackPressed();  // leaving saves at once
        await(() -> "chime".equals(settings.get("ringtone")));

        SoundSelectionActivity sounds = Robolectric.buildActivity(SoundSelectionActivity.class,
                SoundSelectionActivity.Companion.createNotificationSoundIntent(context, "+12125550100", 0)).setup().get();
        clickText(sounds, "Ping");
        // Moving the main looper's clock forward 2 s stands for the user staying on the screen,
        // with no back press.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);  // or after a pause of 2 s
        await(() -> "ping".equals(settings.get("notificationSound")));
        // Saving the notification sound leaves the ringtone saved earlier as it was.
        assertEquals("chime", settings.get("ringtone"));
    }
}
