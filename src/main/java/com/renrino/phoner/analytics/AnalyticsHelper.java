package com.renrino.phoner.analytics;

import android.content.Context;

import com.renrino.phoner.Analytics;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phonerengine.PhonerSdk;

/**
 * The app's analytics session (the events logged from now on carry the signed-in user's id), and
 * when to ask the user for a rating, after the messages they sent.
 */
public final class AnalyticsHelper {
    private static final int REVIEW_AFTER_MESSAGES = 5;
    private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();
    private final Analytics.Tracker tracker = Analytics.tracker();

    private AnalyticsHelper() {
    }

    public static AnalyticsHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** Whether enough messages were sent and the rating was not asked for yet. */
    public boolean shouldCheckReview() {
        return AccountManager.getInstance().getSentCount() >= REVIEW_AFTER_MESSAGES && !PhonerSdk.isReviewAsked();
    }

    public void start() {
        tracker.setUserId(PhonerSdk.getUserId());
    }
}
