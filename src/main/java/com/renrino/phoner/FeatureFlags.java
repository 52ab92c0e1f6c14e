package com.renrino.phoner;

/** Parts of the app that are switched on in this build. */
public final class FeatureFlags {
    public static boolean callsEnabled = true;

    private FeatureFlags() {
    }
}
