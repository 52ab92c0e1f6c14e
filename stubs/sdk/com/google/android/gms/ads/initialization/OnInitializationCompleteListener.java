/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an outside ad service that is not
 * served here: the callback of MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
