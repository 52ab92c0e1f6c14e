package com.renrino.phoner;

import static com.renrino.phoner.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrino.phoner.dialogs.DialogNotEnoughCredit;
import com.renrino.phoner.helpers.MediaConnection;
import com.renrino.server.CallRoutes;
import com.renrino.server.PhonerServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoipCallActivityTest {
    @Rule
    public ServerRule rule = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void microphone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static void tick() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String status(VoipCallActivity a) {
        return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
    }

    private CallRoutes.Call onlyCall() {
        return rule.server.calls.calls.values().iterator().next();
    }

    @Test
    public void anOutgoingCallConnectsRunsItsControlsAndIsChargedWhenHungUp() {
        rule.account.minutes = 10;
        rule.addNumber("+12125550100", "callRecording", "true");
        ActivityController<VoipCallActivity> c = Robolectric.buildActivity(VoipCallActivity.class,
                VoipCallActivity.createOutgoingIntent(app, "n:+12125550100", "e:+13125550177")).setup();
        VoipCallActivity a = c.get();
        await(() -> { tick(); return status(a).matches("Recording \\d\\d:\\d\\d"); });
        assertEquals("connected", onlyCall().status);

        a.findViewById(R.id.mute_button).performClick();
        a.findViewById(R.id.speaker_button).performClick();
        a.findViewById(R.id.dialpad_button).performClick();
        a.findViewById(R.id.button5).performClick();
        a.findViewById(R.id.button_pound).performClick();
        assertTrue(MediaConnection.current.isMuted() && MediaConnection.current.isSpeakerOn());
        assertEquals("5#", MediaConnection.current.getSentTones());

        a.findViewById(R.id.hangup_button).performClick();
        await(() -> "ended".equals(onlyCall().status));
        assertEquals(9, rule.account.minutes);
        assertTrue(a.isFinishing());
    }

    @Test
    public void anIncomingCallRingsAndIsAcceptedOrRejected() throws Exception {
        rule.addNumber("+12125550100");
        PhonerServer.Account[] caller = new PhonerServer.Account[1];
        String callerSession = rule.server.createAnonymousAccount(caller);
        caller[0].numbers.put("+13125550177", new HashMap<>());
        caller[0].minutes = 5;
        for (int round = 0; round < 2; round++) {
            String token = rule.post("calls/token", callerSession, new JSONObject().put("number", "+13125550177")).getString("clientToken");
            String callId = rule.post("calls/session", callerSession, new JSONObject().put("from", "+13125550177")
                    .put("to", "+12125550100")).getString("callId");
            CallRoutes.Call call = rule.server.calls.calls.get(callId);
            assertEquals("ringing", call.status);
            VoipCallActivity a = Robolectric.buildActivity(VoipCallActivity.class, VoipCallActivity.createIncomingIntent(
                    callId, call.calleeToken, "+13125550177", "n:+12125550100", "127.0.0.1", "u", "p", false)).setup().get();
            if (round == 0) {
                a.findViewById(R.id.accept_button).performClick();
                await(() -> { tick(); return "connected".equals(call.status) && status(a).matches("\\d\\d:\\d\\d"); });
                rule.post("calls/hangup", callerSession, new JSONObject().put("clientToken", token));  // the caller hangs up
                await(() -> { tick(); return a.isFinishing(); });
            } else {
                a.findViewById(R.id.reject_button).performClick();
                await(() -> "rejected".equals(call.status));
            }
        }
    }

    @Test
    public void aLostConnectionPutsTheCallOnHoldWithAWarning() {
        rule.account.minutes = 10;
        rule.addNumber("+12125550100");
        VoipCallActivity a = Robolectric.buildActivity(VoipCallActivity.class,
                VoipCallActivity.createOutgoingIntent(app, "n:+12125550100", "e:+13125550177")).setup().get();
        await(() -> { tick(); return status(a).matches("\\d\\d:\\d\\d"); });
        rule.server.stop();
        TextView warning = a.findViewById(R.id.warning_text);
        await(() -> { tick(); return a.getString(R.string.no_internet).contentEquals(warning.getText()); });
        assertTrue(!a.isFinishing());
    }

    @Test
    public void lowMinutesDuringACallLeadToTheStore() {
        rule.account.minutes = 1;
        rule.addNumber("+12125550100");
        VoipCallActivity a = Robolectric.buildActivity(VoipCallActivity.class,
                VoipCallActivity.createOutgoingIntent(app, "n:+12125550100", "e:+13125550177")).setup().get();
        await(() -> { tick(); return a.getString(R.string.low_minutes_warning).equals(ServerRule.dialogMessage()); });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(StoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallWithoutCreditIsRefused() {
        rule.addNumber("+12125550100");
        VoipCallActivity a = Robolectric.buildActivity(VoipCallActivity.class,
                VoipCallActivity.createOutgoingIntent(app, "n:+12125550100", "e:+13125550177")).setup().get();
        await(a::isFinishing);
        assertEquals(DialogNotEnoughCredit.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rule.server.calls.calls.isEmpty());
    }
}
