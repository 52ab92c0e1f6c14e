package com.renrino.phoner.analytics;

import android.content.Context;

import com.renrino.phoner.Analytics;
import com.renrino.phonerengine.PhonerSdk;

/** The app's analytics session: the events logged from now on carry the signed-in user's id. */
public final class AnalyticsHelper {
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();
    private final Analytics.Tracker tracker = Analytics.tracker();

    private AnalyticsHelper() {
    }

    public static AnalyticsHelper getInstance(Context context) {
        return INSTANCE;
    }

    public void start() {
        tracker.setUserId(PhonerSdk.getUserId());
    }
}
