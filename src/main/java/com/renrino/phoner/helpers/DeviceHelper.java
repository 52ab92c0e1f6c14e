package com.renrino.phoner.helpers;

import com.renrino.phoner.account.AccountManager;

/** What the device's user has set up. */
public final class DeviceHelper {
    private DeviceHelper() {
    }

    /** Whether the user verified a phone number of their own. */
    public static boolean isNumberVerified() {
        return AccountManager.getInstance().isVerified();
    }

    /** Whether the Play Store can take purchases on this device. */
    public static boolean isPlayStoreReady() {
        return com.renrino.phoner.library.BillingAvailability.isAvailable();
    }
}
