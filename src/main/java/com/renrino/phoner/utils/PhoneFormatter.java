package com.renrino.phoner.utils;

import android.content.res.Resources;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.renrino.phonerengine.AppContextHolder;

import java.util.Locale;

public final class PhoneFormatter {
    private PhoneFormatter() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A dimension resource in pixels. */
    public static int getDimenPx(int dimenId) {
        return AppContextHolder.instance.getContext().getResources().getDimensionPixelSize(dimenId);
    }

    /** The region that numbers without a country code belong to: the device's country. */
    public static String getDefaultRegion() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? "US" : country;
    }

    /** An E.164 number in international form ("+1 212-555-0100"); other text is kept as it is. */
    public static String formatNumber(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, getDefaultRegion()), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /** The region (country code such as "US") of a number in international form; "" when it has none. */
    public static String countryCodeOf(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForNumber(util.parse(number, getDefaultRegion()));
            return region == null || region.equals("ZZ") ? "" : region;
        } catch (NumberParseException e) {
            return "";
        }
    }
}
