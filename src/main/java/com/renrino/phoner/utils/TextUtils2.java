package com.renrino.phoner.utils;

import com.renrino.phonerengine.AddressType;

import java.util.Locale;

public final class TextUtils2 {
    private TextUtils2() {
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

    /** An address without its type's prefix: "endpoint:+1212..." -> "+1212...". */
    public static String endpointOf(String address, AddressType type) {
        return address.startsWith(type.getPrefix()) ? address.substring(type.getPrefix().length()) : address;
    }
}
