package com.renrino.phoner.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.renrino.phoner.R;

public final class DialogUtils {
    private DialogUtils() {
    }

    public static boolean isDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static Runnable orNothing(Runnable action) {
        return action == null ? () -> { } : action;
    }

    /** A message with an OK button; onDismiss runs however the dialog is closed. */
    public static AlertDialog showMessage(Context context, int messageId, Runnable onDismiss) {
        return showMessage(context, context.getString(messageId), onDismiss);
    }

    /** A message with an OK button; onDismiss runs however the dialog is closed. */
    public static AlertDialog showMessage(Context context, String message, Runnable onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> orNothing(onDismiss).run())
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog showErrorDialog(Context context, String message, Runnable onDismiss) {
        AlertDialog dialog = showMessage(context, message, onDismiss);
        dialog.setTitle(R.string.error);
        return dialog;
    }

    public static AlertDialog showErrorDialog(Context context, int messageId, Runnable onDismiss) {
        AlertDialog dialog = showMessage(context, messageId, onDismiss);
        dialog.setTitle(R.string.error);
        return dialog;
    }

    /** A spinner that stays until the caller dismisses it. */
    public static Dialog showProgress(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** A question with two buttons, each with its own action. */
    public static AlertDialog showDialog(Context context, String title, String subtitle, String message, Integer iconId,
                                         Runnable leftAction, Runnable rightAction, String leftLabel, String rightLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(subtitle == null || subtitle.isEmpty() ? message : subtitle + "\n\n" + message)
                .setNegativeButton(leftLabel, (d, w) -> orNothing(leftAction).run())
                .setPositiveButton(rightLabel, (d, w) -> orNothing(rightAction).run());
        if (iconId != null) builder.setIcon(iconId);
        return builder.show();
    }

    /** Information with one button, whose action runs when it is pressed. */
    public static AlertDialog showInfoDialog(Context context, String message, String title, Runnable action,
                                             Integer iconId, String buttonLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonLabel, (d, w) -> orNothing(action).run());
        if (iconId != null) builder.setIcon(iconId);
        return builder.show();
    }

    public static AlertDialog showInfoDialog(Context context, String message, Runnable action, String buttonLabel) {
        return showInfoDialog(context, message, null, action, null, buttonLabel);
    }

    /** Asks to confirm; onConfirm runs on yes, onCancel (may be null) on no. */
    public static AlertDialog showConfirmationDialog(Context context, int messageId, Runnable onConfirm, Runnable onCancel) {
        return new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setNegativeButton(R.string.cancel, (d, w) -> orNothing(onCancel).run())
                .setPositiveButton(R.string.ok, (d, w) -> orNothing(onConfirm).run())
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
