/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), an outside ad service that is not
 * served here: the status handed to the app once initializing completes.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
