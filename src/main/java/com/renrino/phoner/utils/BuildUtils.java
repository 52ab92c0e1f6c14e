package com.renrino.phoner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.renrino.phonerengine.AppContextHolder;

public final class BuildUtils {
    private BuildUtils() {
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean supportsForceDark() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.instance.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Files go to the shared folders without the storage permission (scoped storage, Android 10 and up). */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** A screen at least 600dp wide at its narrowest. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean supportsTransitions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The app's page in the Play Store. */
    public static void openPlayStore(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** This device's id (the eSIM's device). */
    public static String getDeviceId(android.content.ContentResolver resolver) {
        String id = android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Whether the WebView may take cookies for another site (Android 5 on). */
    public static boolean supportsThirdPartyCookies() {
        return true;
    }

    /** This device as the server's eSIM check reads it: its id, maker, model and whether it can hold an eSIM. */
    public static org.json.JSONObject deviceInfo() {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        info.put("deviceId", getDeviceId(AppContextHolder.instance.getContext().getContentResolver()));
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("eSimSupported", com.renrino.phoner.helpers.EsimHelper.isEsimSupported());
        return new org.json.JSONObject(info);
    }
}
