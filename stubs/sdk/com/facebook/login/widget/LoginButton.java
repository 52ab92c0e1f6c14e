/*
 * Stand-in for the Facebook SDK's login button (see com.facebook.AccessToken): a tap signs the
 * device's Facebook account in and hands its token to the registered callback.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            AccessToken token = AccessToken.signIn();
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new LoginResult(token)));
        });
    }

    public void setPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
