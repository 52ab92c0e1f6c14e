package com.renrino.phoner.utils;

import java.util.Locale;

public final class CountryUtils {
    private CountryUtils() {
    }

    /** The flag of a country ("gb"); this build has no flag pictures, so every country shows the globe. */
    public static int getFlagResource(String countryCode) {
        return com.renrino.phoner.R.drawable.ic_world_26px;
    }

    /** A country's name in the device's language, from its region code ("GB" -> "United Kingdom"). */
    public static String countryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }
}
