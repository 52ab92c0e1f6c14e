/*
 * Tests call forwarding settings, both account-wide and per number, against the ServerRule server.
 * verify() drives the number verification screen that the settings start: it enters the number,
 * presses verify, and types either the code from the server's outbox or a wrong one. Each
 * verification result is passed back to the settings screen with receiveResult. The tests then
 * read the forwarding flag, the endpoint, the fallback and the greeting from the server account or
 * from the number's settings map.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static com.renrino.phoner.ServerRule.clickText;
import static com.renrino.phoner.ServerRule.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.renrino.phoner.number_verification.NumberVerificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallForwardSettingsTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the verification screen that the intent starts: enters the number, then the code that was sent or another. */
    private NumberVerificationActivity verify(Intent intent, String number, Boolean rightCode) {
        NumberVerificationActivity v = Robolectric.buildActivity(NumberVerificationActivity.class, intent).setup().get();
        // Each idle lets queued layout and server replies run before the next field is filled and
        // before the outbox is checked.
        ShadowLooper.idleMainLooper();
        ((EditText) v.findViewById(R.id.countryPrefixInput)).setText("+1");
        ((EditText) v.findViewById(R.id.phoneNumberInput)).setText(number);
        v.findViewById(R.id.verifyButton).performClick();
        ShadowLooper.idleMainLooper();
        // A null rightCode stops after the number step. This is for numbers that should be refused
        // before any code is sent.
        if (rightCode != null) {
            await(() -> rule.server.outbox.containsKey("+1" + number));
            // The outbox entry is "code:" followed by the code. Any other four digits count as
            // wrong: for a sent "4821" the test types "0000", and only a sent "0000" gets "1111".
            String sent = rule.server.outbox.get("+1" + number).substring("code:".length());
            ((EditText) v.findViewById(R.id.otpInput)).setText(rightCode ? sent : sent.equals("0000") ? "1111" : "0000");
        }
        return v;
    }

    @Test
    public void accountWideForwardingGoesToAVerifiedNumber() {
        Activity a = Robolectric.buildActivity(CallForwardGlobalSettingsActivity.class,
                CallForwardGlobalSettingsActivity.Companion.createIntent(context)).setup().get();
        // Turning forwarding on does not change the server at once. It starts number verification
        // first.
        clickText(a, a.getString(R.string.on_caps));
        Intent verification = shadowOf(a).getNextStartedActivity();
        assertEquals(NumberVerificationActivity.class.getName(), verification.getComponent().getClassName());

        NumberVerificationActivity v = verify(verification, "3125550142", true);
        await(() -> shadowOf(v).getResultCode() == Activity.RESULT_OK);
        // The verification screen's own result intent is passed back, so the settings screen gets
        // the number as verification returned it. The server must then show forwarding on, to
        // p:+13125550142.
        shadowOf(a).receiveResult(verification, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        await(() -> rule.account.forwardingEnabled && "p:+13125550142".equals(rule.account.forwardingEndpoint));

        clickText(a, a.getString(R.string.off_caps));
        await(() -> !rule.account.forwardingEnabled);
    }

    @Test
    public void aWrongCodeAndANumberOfThisServiceAreRefused() {
        NumberVerificationActivity v = verify(NumberVerificationActivity.Companion.createCallForwardNumberIntent(context, 0),
                "3125550142", false);
        // The wrong code shows this dialog and leaves no "forwarding" entry among the verified
        // numbers.
        await(() -> "That code is not correct".equals(dialogMessage()));
        assertFalse(rule.account.verified.containsKey("forwarding"));

        // A number the service already holds is refused with a dialog before a code is sent, as
        // the missing outbox entry shows.
        rule.addNumber("+13125550177");
        verify(NumberVerificationActivity.Companion.createCallForwardNumberIntent(context, 0), "3125550177", null);
        await(() -> dialogMessage() != null && dialogMessage().contains("number of this service"));
        assertFalse(rule.server.outbox.containsKey("+13125550177"));
    }

    @Test
    public void aFailedForwardingUpdateEndsTheLoading() {
        rule.addNumber("+12125550100");
        Activity a = Robolectric.buildActivity(CallForwardNumberSettingsActivity.class,
                CallForwardNumberSettingsActivity.IntentFactory.createIntent(context, "+12125550100", 0)).setup().get();
        clickText(a, a.getString(R.string.call_forwarding_on));
        Intent verification = shadowOf(a).getNextStartedActivity();
        rule.server.stop();  // the connection is lost before the verified number is sent
        // The result is built by hand with the number extra. The test checks that the progress
        // view is GONE once the error dialog appears.
        shadowOf(a).receiveResult(verification, Activity.RESULT_OK, new Intent().putExtra("number", "+13125550142"));
        await(() -> dialogMessage() != null);
        assertEquals(android.view.View.GONE, a.findViewById(R.id.base_progress).getVisibility());
    }

    @Test
    public void numberFallbackIsSetOffOrToTheAccountWideSetting() {
        // addNumber returns that number's settings map on the server, so the asserts read back
        // what the screen's requests stored.
        Map<String, String> settings = rule.addNumber("+12125550100", "voipFallback", "voicemail", "voiceMailGreeting", "m1");
        Activity a = Robolectric.buildActivity(CallForwardNumberSettingsActivity.class,
                CallForwardNumberSettingsActivity.IntentFactory.createIntent(context, "+12125550100", 0)).setup().get();
        clickText(a, a.getString(R.string.follow_account_wide_settings));
        // leaving the voicemail greeting asks first, then clears it
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Following the account-wide setting stores voipFallback as "default". The confirmed
        // greeting is cleared to an empty string.
        await(() -> "default".equals(settings.get("voipFallback")) && "".equals(settings.get("voiceMailGreeting")));
        // the screen shows the greeting is gone once it has fetched the numbers again
        String noGreeting = a.getString(R.string.use_custom_voicemail_greeting) + " " + a.getString(R.string.tap_to_setup);
        await(() -> ServerRule.shows(a, noGreeting));

        // Setting the fallback to off stores "off". Opening the greeting editor only starts
        // VoiceRecordingActivity and leaves voipFallback in place.
        clickText(a, a.getString(R.string.set_to_off));
        await(() -> "off".equals(settings.get("voipFallback")));
        clickText(a, a.getString(R.string.title_customize_voice_greeting));
        assertEquals(VoiceRecordingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.containsKey("voipFallback"));
    }
}
