package com.renrino.phoner.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;

public final class ColorUtils {
    /** The colours that the app gives its numbers, by a key such as the number itself. */
    private static final int[] NUMBER_COLORS = {0xFF1565C0, 0xFF00897B, 0xFF6A1B9A, 0xFFEF6C00, 0xFFC62828, 0xFF2E7D32};

    private ColorUtils() {
    }

    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorAccent);
    }

    public static int getAccentHeaderColor(Context context) {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    /** A number's colour ("#RRGGBB") by its index among the app's number colours. */
    public static String colorFromIndex(int index) {
        return String.format("#%06X", NUMBER_COLORS[Math.floorMod(index, NUMBER_COLORS.length)] & 0xFFFFFF);
    }

    /** The theme of a number's screens: the index of its colour. */
    public static int themeForNumber(String number) {
        return AccountManager.getInstance().getColorIndex(number);
    }

    public static int indexOf(String key) {
        return Math.floorMod(key.hashCode(), NUMBER_COLORS.length);
    }

    /** The colour for a key: the same key always gets the same colour. */
    public static int colorForKey(String key) {
        return NUMBER_COLORS[Math.floorMod(key.hashCode(), NUMBER_COLORS.length)];
    }

    public static int getColor(int colorId, Context context) {
        return ContextCompat.getColor(context, colorId);
    }

    /** The colour of one of the account's numbers, as its settings chose it. */
    public static int getNumberColor(String number) {
        return NUMBER_COLORS[Math.floorMod(AccountManager.getInstance().getColorIndex(number), NUMBER_COLORS.length)];
    }

    /** The theme a number's settings screen opens with. */
    public static int getNumberSettingsColor(String number) {
        return themeForNumber(number);
    }

    /** The colour of a warning, such as a button whose action needs care. */
    public static int getWarningColor() {
        return PhoneFormatter.colorOf(R.color.warningred);
    }

    public static int getDefaultColor() {
        return NUMBER_COLORS[0];
    }
}
