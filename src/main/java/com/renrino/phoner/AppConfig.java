package com.renrino.phoner;

/** Choices fixed in this build. */
public final class AppConfig {
    /** Only products whose id names credits are sold as credit packs. */
    public static boolean onlyCreditPacks = false;

    private AppConfig() {
    }
}
