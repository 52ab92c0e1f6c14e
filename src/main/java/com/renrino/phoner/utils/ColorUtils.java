package com.renrino.phoner.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.renrino.phoner.R;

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

    /** The colour for a key: the same key always gets the same colour. */
    public static int parseColor(String key) {
        return NUMBER_COLORS[Math.floorMod(key.hashCode(), NUMBER_COLORS.length)];
    }

    public static int getColor(int colorId, Context context) {
        return ContextCompat.getColor(context, colorId);
    }
}
