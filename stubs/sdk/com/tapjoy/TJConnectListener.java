/*
 * Stand-in for the Tapjoy offerwall SDK (com.tapjoy), an outside service that is not served here:
 * the callback of Tapjoy.connect.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
