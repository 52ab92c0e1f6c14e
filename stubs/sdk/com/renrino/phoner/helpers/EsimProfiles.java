package com.renrino.phoner.helpers;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's eSIM profile store (the eUICC and the phone's profile download), a
 * device that can't be had here: it keeps the profiles installed on this device, by the activation
 * code the server gave the account's eSIM.
 */
public final class EsimProfiles {
    private static final Set<String> INSTALLED = new HashSet<>();

    private EsimProfiles() {
    }

    /** Downloads and installs the profile of an activation code ("LPA:1$..."). */
    public static void install(String activationCode) {
        INSTALLED.add(activationCode);
    }

    public static boolean isInstalled(String activationCode) {
        return INSTALLED.contains(activationCode);
    }
}
