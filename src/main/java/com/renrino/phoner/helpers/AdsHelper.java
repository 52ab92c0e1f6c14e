package com.renrino.phoner.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The ads of the message screens. The ad service is not part of this build, so no ad is shown:
 * the sticky ad place stays hidden and no interstitial is ever due.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    public static boolean stickyAdsEnabled() {
        return false;
    }

    /** Whether the message screens show ads: never in this build. */
    public static boolean shouldShowAds() {
        return false;
    }

    public static void clearCachedAds() {
    }

    public static void setupAdContainer(ViewGroup container, View.OnClickListener onClick) {
    }

    public static void showVpnPromo(ViewGroup container, View.OnClickListener onClick) {
    }

    public static void showHouseAd(ViewGroup container) {
    }

    public static void preloadAds(Activity activity) {
    }

    public static boolean shouldShowInterstitial() {
        return false;
    }

    public static void showInterstitial(Activity activity) {
    }
}
