/*
 * Turns a successful outgoing-token reply from VoipCallActivity.placeOutgoingCall into the
 * activity's CallSession. It reads the client token, switch-server address and TURN credentials
 * from the reply. It finds the voice provider of the calling number among the account's numbers.
 * For provider 4 it creates the session at once; for any other provider it first requests a
 * session and lets SessionCreatedCallback or SessionFailedCallback finish the job.
 */
package com.renrino.phoner;

import com.renrino.phoner.helpers.CallSession;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.PhonerObject;

import com.android.volley.Response;

class OutgoingCallSetup implements Response.Listener<PhonerObject> {

    final VoipCallActivity activity;
    final String number;
    final String destination;

    OutgoingCallSetup(VoipCallActivity activity, String number, String destination) {
        this.activity = activity;
        this.number = number;
        this.destination = destination;
    }

    @Override
    public void onResponse(final PhonerObject sessionObject) {
        final String clientToken = sessionObject.getString("clientToken", "");

        // Do not set up the call if it is user cancelled.
        if (activity.cancelled) {
            // A reply that arrives after onCancelClicked set cancelled only records this event; no
            // session is created.
            activity.analytics.logEvent("Call_Cancelled", null);
        } else {
            final String switchServerAddr = sessionObject.getString("switchServerAddress", "");
            final String turnUserName = sessionObject.getString("turnUserName", "");
            final String turnPassword = sessionObject.getString("turnPassword", "");
            // Defaults to 1 when the number is absent or its entry lacks voiceProvider; the first
            // entry whose "number" equals the calling number decides.
            int voiceProvider = 1;
            PhonerObject numbers = AccountManager.getInstance().getNumbers();
            for (int ii = 0; ii < numbers.length(); ++ii) {
                PhonerObject numObj = numbers.get(ii);
                if (number.equals(numObj.getString("number", ""))) {
                    voiceProvider = numObj.getInt("voiceProvider", 1);
                    break;
                }
            }

            // Provider 4 uses this reply's token directly; other providers get their CallSession
            // from SessionCreatedCallback, which receives these same credentials.
            if (voiceProvider == 4) {
                activity.callSession = CallSession.create(activity.getApplicationContext(),
                        voiceProvider, number, destination, activity.sessionId, null, true,
                        activity, activity, clientToken, true, switchServerAddr, turnUserName, turnPassword);
            } else {
                PhonerClient.getInstance().requestSession(activity,
                        PhoneFormatter.getLocalNumber(),
                        destination,
                        AccountManager.getInstance().isRecordingEnabled(PhoneFormatter.getLocalNumber()),
                        false,
                        null, null,
                        new SessionCreatedCallback(this, voiceProvider, clientToken, switchServerAddr, turnUserName, turnPassword),
                        new SessionFailedCallback(this));
            }
        }
    }
}
