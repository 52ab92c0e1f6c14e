package com.renrino.phoner;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's analytics events. They are logged on this device (the analytics service itself is not
 * part of this build).
 */
public final class Analytics {
    private static final String TAG = "Analytics";
    private static final Tracker TRACKER = new Tracker();

    private Analytics() {
    }

    public static Tracker tracker() {
        return TRACKER;
    }

    public static void logEvent(String name, Bundle params) {
        TRACKER.logEvent(name, params);
    }

    public static void logEvent(Tracker tracker, String name) {
        tracker.logEvent(name, null);
    }

    /** The event log that the screens hold as {@code analytics}. */
    public static final class Tracker {
        private String userId = "";

        public void logEvent(String name) {
            logEvent(name, null);
        }

        public void logEvent(String name, Bundle params) {
            Log.i(TAG, name + (params == null ? "" : " " + params) + (userId.isEmpty() ? "" : " user " + userId));
        }

        public void setUserId(String userId) {
            this.userId = userId == null ? "" : userId;
        }
    }
}
