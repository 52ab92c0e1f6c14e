package com.renrino.phoner;

/** Parts of the app that are switched on in this build. */
public final class FeatureFlags {
    public static boolean callsEnabled = true;
    /** Credits are not offered in exchange for minutes and texts. */
    public static boolean hideExchangeCredits = false;

    private FeatureFlags() {
    }
}
