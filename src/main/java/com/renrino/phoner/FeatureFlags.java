package com.renrino.phoner;

/** Parts of the app that are switched on in this build. */
public final class FeatureFlags {
    public static boolean callsEnabled = true;
    /** The TextVault brand (its logo and colours) instead of Phoner's. */
    public static boolean textVault = false;
    /** Credits are not offered in exchange for minutes and texts. */
    public static boolean hideExchangeCredits = false;
    public static boolean hideIdVerification = false;
    public static boolean callForwardingEnabled = true;
    public static boolean numberColorsEnabled = true;
    /** The inbox with the start-texting prompt, the floating new-message button and the share button. */
    public static boolean newInboxLayout = true;
    public static boolean adsEnabled = false;
    /** The main screen's layout: the home tab first, or (SMS-first) the messages tab first. */
    public static boolean homeTabEnabled = true;
    public static boolean smsFirstEnabled = false;
    public static boolean dataPlansEnabled = true;
    /** A contact can be called from the contacts tab. */
    public static boolean mainTabNativeCallEnabled = true;

    private FeatureFlags() {
    }
}
