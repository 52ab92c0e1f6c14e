/*
 * Checks that PinRequestActivity shows a six-character PIN from the test server and copies it to
 * the clipboard on long press. It also checks that the server's login-pin route signs in the rule
 * account with that PIN once.
 */
package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PinRequestActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void pinIsShownCopiedAndLogsThisAccountInElsewhere() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PinRequestActivity a = Robolectric.buildActivity(PinRequestActivity.class,
                new Intent(context, PinRequestActivity.class)).setup().get();
        TextView pinText = a.findViewById(R.id.pinText);
        // The PIN arrives asynchronously, so the test polls until the text is exactly 6 characters
        // long before reading it.
        await(() -> pinText.getText().length() == 6);
        String pin = pinText.getText().toString();

        pinText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press must place the same string as the first item of the primary clip.
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // another device logs in with the PIN, once
        assertEquals(rule.account.id, loginWithPin(pin).getString("userId"));
        // A second login with the same PIN must return a "code" field, which the test takes as the
        // sign that the PIN is spent.
        assertTrue(loginWithPin(pin).has("code"));
    }

    private JSONObject loginWithPin(String pin) throws Exception {
        // The empty session posts as a caller that is not logged in, like the other device.
        return rule.post("account/login-pin", "", new JSONObject().put("pin", pin));
    }
}
