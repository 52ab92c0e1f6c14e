/*
 * Finishes the outgoing-call path for providers other than 4: once PhonerClient's session request
 * succeeds, it creates the activity's CallSession from the provider and credentials captured in
 * OutgoingCallSetup.
 */
package com.renrino.phoner;

import com.renrino.phoner.helpers.CallSession;
import com.renrino.phonerengine.PhonerObject;

import com.android.volley.Response;

class SessionCreatedCallback implements Response.Listener<PhonerObject> {
    final OutgoingCallSetup outgoingCallSetup;
    final int voiceProvider;
    final String clientToken;
    final String switchServerAddr;
    final String turnUserName;
    final String turnPassword;

    SessionCreatedCallback(OutgoingCallSetup outgoingCallSetup, int voiceProvider, String clientToken, String switchServerAddr,
                                  String turnUserName, String turnPassword) {
        this.outgoingCallSetup = outgoingCallSetup;
        this.voiceProvider = voiceProvider;
        this.clientToken = clientToken;
        this.switchServerAddr = switchServerAddr;
        this.turnUserName = turnUserName;
        this.turnPassword = turnPassword;
    }

    @Override
    public void onResponse(PhonerObject session) {
        // The arguments match the provider-4 branch of OutgoingCallSetup.onResponse, so both paths
        // call create identically apart from the provider value.
        outgoingCallSetup.activity.callSession = CallSession.create(
                outgoingCallSetup.activity.getApplicationContext(), voiceProvider,
                outgoingCallSetup.number,
                outgoingCallSetup.destination, outgoingCallSetup.activity.sessionId,
                null, true, outgoingCallSetup.activity, outgoingCallSetup.activity,
                clientToken, true, switchServerAddr, turnUserName, turnPassword);
    }
}
