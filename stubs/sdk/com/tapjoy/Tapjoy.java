/*
 * Stand-in for the Tapjoy offerwall SDK (com.tapjoy), an outside service that is not served here:
 * only the members that the app calls. Connecting fails at once: there is no offerwall.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        listener.onConnectFailure();
        return false;
    }
}
