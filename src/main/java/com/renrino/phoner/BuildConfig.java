package com.renrino.phoner;

/** The build's settings, as Android's build writes them: this is the Phoner flavour. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renrino.phoner";
    public static final boolean PHONER = true;
    public static final boolean TEXTVAULT = false;

    private BuildConfig() {
    }
}
