package com.renrino.phonerengine;

/** How the account pays for its use of the app. */
public enum AdMode {
    AD_SUPPORTED
}
