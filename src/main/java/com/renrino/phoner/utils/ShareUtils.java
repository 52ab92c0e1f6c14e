package com.renrino.phoner.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ShareUtils {
    private ShareUtils() {
    }

    /** Offers one of the account's numbers, with its name, to other apps. */
    public static void shareNumber(Context context, String number, String name) {
        String text = name.isEmpty() ? number : name + ": " + number;
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null));
    }

    /** Offers a picture of the app's to other apps; false when it can't be shared. */
    public static boolean shareImage(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) return false;
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null));
        return true;
    }

    public static void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(text, text));
    }

    /** A message to the app's support, in the user's email app. */
    public static void openSupportEmail(android.app.Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(com.renrino.phoner.R.string.support_email_address))));
    }

    /** The app offered to a friend, who gets a free number with it. */
    public static Intent createShareIntent(Context context) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                context.getString(com.renrino.phoner.R.string.app_lets_you_get_number, context.getString(com.renrino.phoner.R.string.app_name)));
    }
}
