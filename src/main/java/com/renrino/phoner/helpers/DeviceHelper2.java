package com.renrino.phoner.helpers;

import android.app.Activity;
import android.os.Build;

import com.android.volley.Response;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.api.PhonerClient;

/** The device's eSIM: whether it can hold one, and whether the account's eSIM is on it. */
public final class DeviceHelper2 {
    private DeviceHelper2() {
    }

    /** eSIMs are managed by apps from Android 9 on. */
    public static boolean isEligible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Fetches the account's eSIMs again: onOk when the server has them, otherwise onNeedsAction with
     * the account's number, for which the setup is to be tried again.
     */
    public static void checkAccount(Activity activity, Runnable onOk, Response.Listener<String> onNeedsAction) {
        PhonerClient.Companion.dataPlans().getSims(activity, true, null, sims -> onOk.run(),
                error -> onNeedsAction.onResponse(PhonerSdk.getSelectedNumber()));
    }
}
