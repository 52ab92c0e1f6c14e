/*
 * Stand-in for the Singular attribution SDK (com.singular.sdk), an outside service that is not
 * served here: only the members that the app calls. Events are logged on this device.
 */
package com.singular.sdk;

import android.util.Log;

import java.util.Arrays;

public final class Singular {
    private Singular() {
    }

    public static boolean event(String name) {
        Log.i("Singular", name);
        return true;
    }

    public static boolean event(String name, Object... args) {
        Log.i("Singular", name + " " + Arrays.toString(args));
        return true;
    }

    public static boolean init(android.content.Context context, SingularConfig config) {
        Log.i("Singular", "init " + config.apiKey);
        return true;
    }

    public static void setDeviceCustomUserId(String userId) {
        Log.i("Singular", "user " + userId);
    }
}
