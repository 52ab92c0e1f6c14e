/*
 * Stand-in for the Facebook SDK's login (com.facebook), an outside sign-in service that can't be
 * had here: only the members the app calls. The device has one Facebook account; its access token
 * is made once and is that account's identity, which the server replacement accepts as such.
 */
package com.facebook;

import java.util.UUID;

public final class AccessToken {
    /** The token of the device's Facebook account. */
    private static final String DEVICE_ACCOUNT_TOKEN = "fb." + UUID.randomUUID();
    private static AccessToken current;

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    /** The device's account signs in: its token becomes the current one. */
    public static AccessToken signIn() {
        current = new AccessToken(DEVICE_ACCOUNT_TOKEN);
        return current;
    }

    public String getToken() {
        return token;
    }
}
