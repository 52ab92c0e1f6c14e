package com.renrino.phoner.library;

/** Features switched on or off by name, as {@link RemoteConfig} holds them. */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isEnabled(String name) {
        return RemoteConfig.getBoolean(name);
    }

    /** A comma-separated list (one empty entry when unset). */
    public static String[] getStringArray(String name) {
        return RemoteConfig.getString(name).split(",");
    }

    /** A text set remotely, "" when unset. */
    public static String getStringFlag(String name) {
        return RemoteConfig.getString(name);
    }
}
