package com.renrino.phoner.utils;

import android.content.res.Resources;

public final class PhoneFormatter {
    private PhoneFormatter() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
