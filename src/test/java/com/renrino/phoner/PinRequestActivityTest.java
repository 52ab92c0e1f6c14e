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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        await(() -> pinText.getText().length() == 6);
        String pin = pinText.getText().toString();

        pinText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // another device logs in with the PIN, once
        assertEquals(rule.account.id, loginWithPin(pin).getString("userId"));
        assertTrue(loginWithPin(pin).has("code"));
    }

    private JSONObject loginWithPin(String pin) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(rule.server.url() + "api/account/login-pin").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("pin", pin).toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = c.getResponseCode() == 200;
        byte[] body = (ok ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
