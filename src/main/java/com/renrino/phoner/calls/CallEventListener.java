package com.renrino.phoner.calls;

/** Events of a call that come from outside its screen. */
public final class CallEventListener {
    private CallEventListener() {
    }

    public interface Listener {
        /** The incoming call is being accepted: the server is to be told. */
        void onAcceptRequested();
    }
}
