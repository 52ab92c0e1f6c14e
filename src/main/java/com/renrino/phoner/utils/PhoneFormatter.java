package com.renrino.phoner.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import androidx.core.content.ContextCompat;

import com.renrino.phoner.PhonerApplication;
import com.renrino.phoner.R;
import com.renrino.phoner.VoipCallActivity;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.library.ContactLookup;
import com.renrino.phonerengine.AddressType;
import com.renrino.phonerengine.AppContextHolder;
import com.renrino.phonerengine.CallAction;
import com.renrino.phonerengine.DurationUnit;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.PhonerSdk;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.AddressesResponse;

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

    /** The country of the account's number ("US"); null while the account has none. */
    public static String getCountryCode() {
        String country = countryCodeOf(getLocalNumber());
        return country.isEmpty() ? null : country;
    }

    /** Whose conversations this device shows: the account's number that texts go out from. */
    public static String getUniqueIdentifier() {
        return getLocalNumber();
    }

    /** The account's number that calls and texts go out from. */
    public static String getLocalNumber() {
        return PhonerSdk.getSelectedNumber();
    }

    /** One of the account's numbers, or null when the account has no such number. */
    public static PhonerObject findNumber(String number) {
        PhonerObject node = AccountManager.getInstance().getNumberNode(number);
        return node.has("number") ? node : null;
    }

    /** Whether two durations (a unit of {@link DurationUnit} and a count) last as long. */
    public static boolean isSameDuration(int unit1, int duration1, int unit2, int duration2) {
        return DurationUnit.fromValue(unit1).multiplier() * duration1 == DurationUnit.fromValue(unit2).multiplier() * duration2;
    }

    /** Whether a number called is a premium-rate number. */
    public static boolean isPremiumAddress(String address) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.getNumberType(util.parse(TextHelper.normalize(address, true), getDefaultRegion()))
                    == PhoneNumberUtil.PhoneNumberType.PREMIUM_RATE;
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** Whether one of the account's numbers is a premium number. */
    public static boolean isPremiumNumber(String number) {
        return AccountManager.getInstance().getNumberNode(TextHelper.normalize(number, true)).getBoolean("premium", false);
    }

    /** Tells the server that the incoming call is refused. */
    public static void rejectCall(String callId, String number) {
        PhonerClient.getInstance().sendCallAction(number, false, callId, CallAction.REJECT, null, reply -> { }, error -> { });
    }

    /** The country a number belongs to, or null when it is not known. */
    public static String getLocality(String number) {
        String region = countryCodeOf(number);
        return region.isEmpty() ? null : CountryUtils.countryName(region);
    }

    public static String getResString(int id) {
        return AppContextHolder.instance.getContext().getString(id);
    }

    /** A colour resource's value. */
    public static int colorOf(int colorId) {
        return ContextCompat.getColor(AppContextHolder.instance.getContext(), colorId);
    }

    /** Whether the account has a number of its own to send from. */
    public static boolean hasNumber() {
        return PhonerSdk.getNumbers().length() > 0;
    }

    /** What to tell a user who has no number to send from. */
    public static int getNumberRequiredReason() {
        return R.string.number_required;
    }

    /** A number as it is dialled: E.164. */
    public static String toDialableNumber(String number) {
        return TextHelper.normalize(number, true);
    }

    /** Calls a number from the account's number that calls go out from. */
    public static void placeCall(String number, Activity activity) {
        activity.startActivity(VoipCallActivity.createOutgoingIntent(activity,
                AddressType.NUMBER.getPrefix() + getLocalNumber(), AddressType.EXTERNAL.getPrefix() + number));
    }

    /** The name the device's contacts give a number, or null. */
    public static String getContactName(String number) {
        return ContactLookup.getInstance().nameOf(number);
    }

    public static PhonerApplication getApp() {
        return (PhonerApplication) AppContextHolder.instance.getContext();
    }

    /** The saved address with this id among those last fetched, or null. */
    public static AddressesResponse.Address findAddress(String id) {
        PhonerObject addresses = AccountManager.getInstance().getAddresses();
        if (addresses == null) return null;
        for (PhonerObject node : addresses) {
            if (node.getString("id", "").equals(id)) return new AddressesResponse.Address(node);
        }
        return null;
    }

    /** The fewest digits a national number of a region has (7 in the US, counting local numbers). */
    public static int getMinDigits(String region) {
        int digits = 1;
        while (digits < 17 && !isPossibleLength(region, digits)) digits++;
        return digits;
    }

    /** The most digits a national number of a region has (10 in the US). */
    public static int getMaxDigits(String region) {
        int digits = 17;
        while (digits > 1 && !isPossibleLength(region, digits)) digits--;
        return digits;
    }

    private static boolean isPossibleLength(String region, int digits) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.isPossibleNumber(new com.google.i18n.phonenumbers.Phonenumber.PhoneNumber()
                .setCountryCode(util.getCountryCodeForRegion(region)).setNationalNumber(Long.parseLong("2".repeat(digits))));
    }

    /** The icon shown for a document of a type. */
    public static int getDocumentIcon(String type) {
        return com.renrino.phoner.R.drawable.ic_document;
    }

    /** Nothing to set up: the numbers and the selection live in the engine's {@link PhonerSdk}. */
    public static void initialize() {
    }

    public static String getSelectedNumber() {
        return PhonerSdk.getSelectedNumber();
    }

    public static void setSelectedNumber(String number) {
        PhonerSdk.setSelectedNumber(number);
    }

    /** Whether the account has a number to call and text from. */
    public static boolean isAccountActive() {
        return hasNumber();
    }

    /** Whether the account is offered a free number (it has no number of its own yet). */
    public static boolean hasFreeOffer() {
        return !hasNumber();
    }

    public static PhonerObject getNumberInfo(String number) {
        return findNumber(number);
    }

    /** A number as the dropdown shows it: its name if it has one, else the number formatted. */
    public static CharSequence getDisplayName(String number) {
        PhonerObject info = findNumber(number);
        String name = info == null ? "" : info.getString("name", "");
        return name.isEmpty() ? formatNumber(number) : name;
    }

    public static void postDelayed(Runnable action, long delayMillis) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(action, delayMillis);
    }

    public static int getColor(int colorId) {
        return ContextCompat.getColor(AppContextHolder.instance.getContext(), colorId);
    }
}
