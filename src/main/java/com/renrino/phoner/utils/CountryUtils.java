package com.renrino.phoner.utils;

import java.util.Locale;

public final class CountryUtils {
    private CountryUtils() {
    }

    /** A country's name in the device's language, from its region code ("GB" -> "United Kingdom"). */
    public static String countryName(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }
}
