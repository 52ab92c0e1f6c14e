package com.renrino.phonerengine;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in account's session, kept in the app's preferences, and the server's address. */
public final class PhonerSdk {
    public static final String PREFERENCES = "phoner_sdk";
    /** The setting that holds the server's base URL. */
    public static final String SERVER_URL = "serverUrl";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    private PhonerSdk() {
    }

    private static SharedPreferences preferences() {
        return AppContextHolder.instance.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getServerUrl() {
        return preferences().getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    public static String getUserId() {
        return preferences().getString("userId", "");
    }

    public static void setUserId(String userId) {
        preferences().edit().putString("userId", userId).apply();
    }

    public static String getToken() {
        return preferences().getString("token", "");
    }

    public static void setToken(String token) {
        preferences().edit().putString("token", token).apply();
    }

    public static String getUsername() {
        return preferences().getString("username", "");
    }

    public static void setUsername(String username) {
        preferences().edit().putString("username", username).apply();
    }
}
