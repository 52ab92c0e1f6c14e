package com.renrino.phoner.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.renrino.phonerengine.AppContextHolder;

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

    /** A country's dial code ("FR" -> "+33"); "+0" for a region without one. */
    public static String getDialCode(String isoCountry) {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCountry);
    }

    /** The flag drawable of a region ("GB" -> R.drawable.flag_gb), 0 when the app has none. */
    public static int getFlagResId(String region) {
        Context context = AppContextHolder.instance.getContext();
        return region == null ? 0 : context.getResources().getIdentifier("flag_" + region.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
    }
}
