/*
 * Handles a failed session request in the outgoing-call path: it logs the error, records two
 * analytics events and hands the error to ErrorHandler, whose completion finishes the call screen.
 */
package com.renrino.phoner;

import android.util.Log;

import com.renrino.phoner.errors.ErrorHandler;
import com.renrino.phonerengine.PhonerError;

import com.android.volley.Response;

class SessionFailedCallback implements Response.Listener<PhonerError> {
    final OutgoingCallSetup outgoingCallSetup;

    SessionFailedCallback(OutgoingCallSetup outgoingCallSetup) {
        this.outgoingCallSetup = outgoingCallSetup;
    }

    @Override
    public void onResponse(final PhonerError error) {
        Log.d("VOIP", error.getMessage());
        outgoingCallSetup.activity.analytics.logEvent("Call_NewCall_Failed", null);
        outgoingCallSetup.activity.analytics.logEvent("Call_GetOutgoingToken_Failed", null);

        // remoteNumber is read from the activity when the failure arrives, not when the callback
        // was built.
        ErrorHandler.handleFailure(outgoingCallSetup.activity, outgoingCallSetup.destination,
                outgoingCallSetup.activity.remoteNumber, true, null, error, () -> outgoingCallSetup.activity.finish());
    }
}
