package com.renrino.phoner.utils;

public final class TextUtils2 {
    private TextUtils2() {
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
