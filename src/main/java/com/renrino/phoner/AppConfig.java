package com.renrino.phoner;

/** Choices fixed in this build. */
public final class AppConfig {
    /** Only products whose id names credits are sold as credit packs. */
    public static boolean onlyCreditPacks = false;
    /** Numbers are sold only in the countries the remote list "enabledPurchaseNumberCountry" names (all when empty). */
    public static boolean enablePurchaseNumberCountry = true;
    /** A number type that offers neither calls nor texts is still sold. */
    public static boolean enableVoiceHelper = false;

    private AppConfig() {
    }
}
