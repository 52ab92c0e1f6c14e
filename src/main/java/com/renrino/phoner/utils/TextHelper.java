package com.renrino.phoner.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renrino.phoner.R;
import com.renrino.phonerengine.AddressType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextHelper {
    private TextHelper() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** "HH:mm" (24 hours) as "h:mm AM"; other text is kept as it is. */
    public static String formatTime(String time) {
        String[] parts = time.split(":");
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minute, hour < 12 ? "AM" : "PM");
        } catch (RuntimeException e) {
            return time;
        }
    }

    /** An address without its type's prefix: "p:+1212..." -> "+1212...". */
    public static String endpointOf(String address, AddressType type) {
        return address.startsWith(type.getPrefix()) ? address.substring(type.getPrefix().length()) : address;
    }

    /** A credit balance with grouping: 12500 -> "12,500". */
    public static String formatCredits(int credits) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(credits);
    }

    /** What a number can do, in words: "Calls, texts and picture messages". */
    public static String capabilitiesDescription(Context context, boolean voice, boolean sms, boolean mms, boolean calling) {
        List<String> parts = new ArrayList<>();
        if (voice || calling) parts.add(context.getString(R.string.capability_calls));
        if (sms) parts.add(context.getString(R.string.capability_texts));
        if (mms) parts.add(context.getString(R.string.capability_pictures));
        if (parts.isEmpty()) return "";
        String last = parts.remove(parts.size() - 1);
        String text = parts.isEmpty() ? last : String.join(", ", parts) + " " + context.getString(R.string.and) + " " + last;
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** What an anonymous number is called. */
    public static String anonymousNumberName(Context context) {
        return context.getString(R.string.anonymous_number);
    }

    /** A dialled text without its spaces, dashes and brackets: "+1 212-555-0100" -> "+12125550100". */
    public static String getDigitsOnly(String text) {
        return text.replaceAll("[^0-9+]", "");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Two texts joined by a separator; an empty one is left out. */
    public static String join(String first, String second, String separator) {
        if (isEmpty(first)) return second == null ? "" : second;
        if (isEmpty(second)) return first;
        return first + separator + second;
    }

    /** The texts joined by commas. */
    public static String join(java.util.List<String> texts) {
        return String.join(",", texts);
    }

    /** Whether a phone-state broadcast says a carrier call is under way. */
    public static boolean isOffHook(String state) {
        return TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
    }

    /** An address of a type ("n:+12125550100") as a number in international form. */
    public static String formatNumber(String address, AddressType type) {
        return PhoneFormatter.formatNumber(endpointOf(address, type));
    }

    /** A number without its address prefix or punctuation, in E.164 form when withPlus ("+12125550100"). */
    public static String normalize(String number, boolean withPlus) {
        if (number == null) return "";
        String digits = number.substring(number.indexOf(':') + 1).replaceAll("[^0-9]", "");
        return withPlus && !digits.isEmpty() ? "+" + digits : digits;
    }

    /** A message's time: "3:05 PM" today, "Mar 4, 3:05 PM" before. */
    public static String formatDateLabel(long millis) {
        boolean today = android.text.format.DateUtils.isToday(millis);
        return new java.text.SimpleDateFormat(today ? "h:mm a" : "MMM d, h:mm a", Locale.getDefault()).format(new java.util.Date(millis));
    }

    /** A server label ("business", "INDIVIDUAL") as shown: "Business", "Individual". */
    public static String formatLabel(String label) {
        return label.isEmpty() ? label : label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1).toLowerCase(Locale.getDefault());
    }

    public static String formatDate(long millis) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(millis));
    }

    public static String formatTime(long millis) {
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(new java.util.Date(millis));
    }

    /** A time for file names: "20261218_130512". */
    public static String formatFileTime(long millis) {
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new java.util.Date(millis));
    }

    /** The date that the text gives in the pattern, or null. */
    public static java.util.Date parseDate(String text, String pattern) {
        try {
            return text == null ? null : new java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** An address on one line: street, postal code and city, region, country (empty parts left out). */
    public static String formatAddress(com.renrino.phonerengine.responses.AddressesResponse.Address address) {
        StringBuilder out = new StringBuilder();
        for (String part : new String[]{address.street, join(address.postalCode, address.city, " "), address.region, address.country}) {
            if (isNotEmpty(part)) out.append(out.length() > 0 ? ", " : "").append(part);
        }
        return out.toString();
    }

    /** A whole number with the locale's grouping: 1,024. */
    public static String format(long value) {
        return java.text.NumberFormat.getInstance().format(value);
    }

    /** A price in cents as money: 299 -> "$2.99". */
    public static String formatPrice(long cents) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0);
    }

    /** How long a plan runs: "7 days", "1 month" (unit: the server's BillingPeriod value, days when it has none). */
    public static String formatValidity(int validity, int unit) {
        com.renrino.phonerengine.BillingPeriod period = com.renrino.phonerengine.BillingPeriod.fromValue(unit);
        int plural = period == com.renrino.phonerengine.BillingPeriod.MONTH ? R.plurals.period_months
                : period == com.renrino.phonerengine.BillingPeriod.YEAR ? R.plurals.period_years : R.plurals.period_days;
        return com.renrino.phonerengine.AppContextHolder.instance.getContext().getResources().getQuantityString(plural, validity, validity);
    }

    /** The share of a plan's data that was used, in percent. */
    public static int usagePercent(long currentBalance, long initialBalance) {
        return initialBalance <= 0 ? 0 : (int) ((initialBalance - currentBalance) * 100 / initialBalance);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** Whole days from now until a time (milliseconds), negative once it has passed. */
    public static long daysUntil(long millis) {
        return java.util.concurrent.TimeUnit.MILLISECONDS.toDays(millis - System.currentTimeMillis());
    }
}
