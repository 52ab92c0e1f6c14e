/*
 * Stand-in for Google sign-in in Play services (com.google.android.gms.auth), an outside sign-in
 * service that can't be had here: only the members the app calls. The device has one Google
 * account; its id token is made once and is that account's identity, which the server replacement
 * accepts as such.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
