/*
 * Stand-in for Google sign-in (see com.google.android.gms.auth.api.Auth). The sign-in intent
 * stands for the account chooser with the device's one account already picked: it carries that
 * account's id token, and handed back as the chooser's result it is read as a successful sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID_TOKEN = "idToken";
    /** The id token of the device's Google account. */
    private static final String DEVICE_ACCOUNT_ID_TOKEN = "g." + UUID.randomUUID();

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ID_TOKEN, DEVICE_ACCOUNT_ID_TOKEN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        return new GoogleSignInResult(idToken == null ? null : new GoogleSignInAccount(idToken));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return callback -> callback.onResult(new Status());
    }
}
