package com.renrino.phoner.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AlertDialog;

import com.renrino.phoner.R;

public final class DialogUtils {
    private DialogUtils() {
    }

    public static boolean isDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** An error message with an OK button; onDismiss runs however the dialog is closed. */
    public static AlertDialog showErrorDialog(Context context, int messageId, Runnable onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .create();
        dialog.show();
        return dialog;
    }
}
