package com.renrino.phoner.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phonerengine.AppContextHolder;

/** What the device's user has set up. */
public final class DeviceHelper {
    private DeviceHelper() {
    }

    /** Whether the user verified a phone number of their own. */
    public static boolean isNumberVerified() {
        return AccountManager.getInstance().isVerified();
    }

    /** Whether the device is online. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.instance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Whether the Play Store can take purchases on this device. */
    public static boolean isPlayStoreReady() {
        return com.renrino.phoner.library.BillingAvailability.isAvailable();
    }
}
