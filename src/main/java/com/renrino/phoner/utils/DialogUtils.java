/*
 * Static helpers that build and show AlertDialogs, plus a few small screen utilities: dark-mode
 * check, hiding the keyboard, scaled and rotated image loading, and snackbars. Most public methods
 * route through a few core builders: showMessage, the two-button showDialog, showInfoDialog and
 * the private planDialog. A null action is turned into a no-op by orNothing before any button or
 * dismiss listener runs it. Dialogs are shown before they are returned, so callers can restyle
 * their buttons at once. The only shared state is openDialogs: dialogs passed through track stay
 * in it while open, and dismissAllDialogs closes them all.
 */
package com.renrino.phoner.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.renrino.phoner.account.AccountManager;
import com.renrino.phonerengine.PhonerSdk;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import com.renrino.phoner.R;

public final class DialogUtils {
    private DialogUtils() {
    }

    public static boolean isDarkMode(Context context) {
        // uiMode packs several flags; the mask keeps only the night bits, so the result is true
        // for night-yes and false for both night-no and night-undefined.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static Runnable orNothing(Runnable action) {
        // A null action becomes one that does nothing, so every listener below can call run()
        // without checking for null.
        return action == null ? () -> { } : action;
    }

    /** A message with an OK button; onDismiss runs however the dialog is closed. */
    public static AlertDialog showMessage(Context context, int messageId, Runnable onDismiss) {
        return showMessage(context, context.getString(messageId), onDismiss);
    }

    /** A message with an OK button; onDismiss runs however the dialog is closed. */
    public static AlertDialog showMessage(Context context, String message, Runnable onDismiss) {
        // OK has no listener because AlertDialog closes itself on any button press. The dismiss
        // listener then runs onDismiss, so OK, back and an outside tap all reach it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> orNothing(onDismiss).run())
                .create();
        // Shown before it is returned, so callers get a live dialog they can still change.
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

    /** Tells that a number can't send texts. */
    public static AlertDialog showTextingUnavailableDialog(Context context, String number) {
        // The number is formatted by PhoneFormatter and placed inside the texting_unavailable
        // string; nothing runs when the dialog closes.
        return showMessage(context, context.getString(R.string.texting_unavailable, PhoneFormatter.formatNumber(number)), null);
    }

    /** A spinner that stays until the caller dismisses it. */
    public static Dialog showProgress(Activity activity) {
        // A plain Dialog holding only a ProgressBar. It is not cancelable, so back and outside
        // taps leave it open, and the caller must dismiss the returned dialog when its work ends.
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** A question with two buttons, each with its own action. */
    public static AlertDialog showDialog(Context context, String title, String subtitle, String message, Integer iconId,
                                         Runnable leftAction, Runnable rightAction, String leftLabel, String rightLabel) {
        // Subtitle and message are joined with a blank line between them, and a null or empty one
        // is dropped. For example, "Save?" and "Edits will be lost" give "Save?\n\nEdits will be
        // lost", and an empty subtitle gives just the message. The left label goes on the negative
        // button and the right on the positive.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(subtitle == null || subtitle.isEmpty() ? message
                        : message == null || message.isEmpty() ? subtitle : subtitle + "\n\n" + message)
                .setNegativeButton(leftLabel, (d, w) -> orNothing(leftAction).run())
                .setPositiveButton(rightLabel, (d, w) -> orNothing(rightAction).run());
        // iconId is an Integer rather than an int, so null can mean no icon.
        if (iconId != null) builder.setIcon(iconId);
        // show() creates and shows the dialog in one step and returns it, so its buttons already
        // exist for callers that colour them.
        return builder.show();
    }

    /** A question with two buttons, the left one in the given colour. */
    public static AlertDialog showDialog(Context context, String title, String subtitle, String message, Integer iconId,
                                         Runnable leftAction, Runnable rightAction, String leftLabel, String rightLabel,
                                         int leftColor) {
        AlertDialog dialog = showDialog(context, title, subtitle, message, iconId, leftAction, rightAction, leftLabel, rightLabel);
        // getButton finds the button only once the dialog has been shown, which the call above has
        // done.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(leftColor);
        return dialog;
    }

    /** Information with one button, whose action runs when it is pressed. */
    public static AlertDialog showInfoDialog(Context context, String message, String title, Runnable action,
                                             Integer iconId, String buttonLabel) {
        // Not cancelable: the user can close it only through its one button, so the action runs
        // whenever the user closes it.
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

    /** A message with an OK button, whose action runs when it is pressed. */
    public static AlertDialog showActionDialog(Context context, String message, Runnable action) {
        // Uses the platform's OK string rather than the app's R.string.ok.
        return showInfoDialog(context, message, action, context.getString(android.R.string.ok));
    }

    /** Offers a new number for a new colour; onConfirm runs when the user wants one. */
    public static AlertDialog showColorChangeDialog(Context context, Runnable onConfirm, String colorHex) {
        // OK runs onConfirm; Cancel only closes the dialog.
        return showDialog(context, context.getString(R.string.color_change_new_number), onConfirm,
                context.getString(R.string.ok), context.getString(R.string.cancel));
    }

    /** Asks to confirm; onConfirm runs on yes, onCancel (may be null) on no. */
    public static AlertDialog showConfirmationDialog(Context context, int messageId, Runnable onConfirm, Runnable onCancel) {
        // Cancel is the negative button and OK the positive; each runs its action, then the dialog
        // closes.
        return new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setNegativeButton(R.string.cancel, (d, w) -> orNothing(onCancel).run())
                .setPositiveButton(R.string.ok, (d, w) -> orNothing(onConfirm).run())
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        // The keyboard is hidden through the window token of the focused view, so with no focused
        // view or no input service nothing happens.
        View focus = activity.getCurrentFocus();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static AlertDialog showConfirmationDialog(Context context, String message, Runnable onConfirm, Runnable onCancel) {
        // The same as the resource-id version, but the message text is already resolved.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, (d, w) -> orNothing(onCancel).run())
                .setPositiveButton(R.string.ok, (d, w) -> orNothing(onConfirm).run())
                .show();
    }

    public static AlertDialog showConfirmationDialog(Context context, String message, Runnable onConfirm, Runnable onCancel,
                                                     String title) {
        AlertDialog dialog = showConfirmationDialog(context, message, onConfirm, onCancel);
        dialog.setTitle(title);
        return dialog;
    }

    /** A message with one or two buttons; a button with an empty label is left out. */
    public static AlertDialog showDialog(Context context, String message, Runnable onPositive, String positiveLabel,
                                         String negativeLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        // A null or empty label leaves that button out; with both empty, only back or an outside
        // tap closes the dialog.
        if (positiveLabel != null && !positiveLabel.isEmpty()) {
            builder.setPositiveButton(positiveLabel, (d, w) -> orNothing(onPositive).run());
        }
        // The negative button has no listener, so pressing it only closes the dialog.
        if (negativeLabel != null && !negativeLabel.isEmpty()) builder.setNegativeButton(negativeLabel, null);
        return builder.show();
    }

    /** Save or discard: the left button (discard) reads in the warning colour. */
    public static AlertDialog showSaveDialog(Activity activity, String title, String message, Runnable onLeftButtonClick,
                                             Runnable onRightButtonClick, String leftButtonText, String rightButtonText,
                                             int warningColor) {
        // A null subtitle makes the message the whole body. The left text goes on the negative
        // button and the right text on the positive.
        AlertDialog dialog = showDialog(activity, title, null, message, null, onLeftButtonClick, onRightButtonClick,
                leftButtonText, rightButtonText);
        // Coloured after showDialog has shown the dialog, which is when the negative button
        // exists.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(warningColor);
        return dialog;
    }

    public static AlertDialog showDialog(Activity activity, String message, String title, Runnable onButtonClick) {
        // Uses no icon and the app's OK string as the button label.
        return showDialog(activity, message, title, onButtonClick, null, activity.getString(R.string.ok));
    }

    /** Information with a title, an optional picture and one button, whose action runs when it is pressed. */
    public static AlertDialog showDialog(Activity activity, String message, String title, Runnable onButtonClick,
                                         android.graphics.drawable.Drawable icon, String buttonText) {
        // Not cancelable, so the dialog stays until its one button is pressed; a null icon shows
        // no picture.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon).setCancelable(false)
                .setPositiveButton(buttonText, (d, w) -> orNothing(onButtonClick).run()).show();
    }

    /** An image button that is off shows dimmed. */
    public static void setButtonEnabled(Context context, ImageButton button, boolean enabled, int iconId) {
        button.setEnabled(enabled);
        button.setImageResource(iconId);
        // Full opacity when on and 30% when off. The icon is set in both cases, so a caller can
        // change it along with the state.
        button.setAlpha(enabled ? 1f : 0.3f);
    }

    /** A picture decoded at about the width given, to show without holding the whole image. */
    public static Bitmap decodeScaledBitmap(String path, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass, with inJustDecodeBounds, reads only the image size into bounds.outWidth
        // and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size is the whole-number ratio of the real width to the wanted width, at
        // least 1. For example, 4000 px asked at 1000 gives 4, a quarter of the width. The decoder
        // rounds other values down to a power of two, so 3000 at 1000 gives 3 and decodes at half
        // width. Math.max(1, width) keeps a width of zero from dividing by zero.
        options.inSampleSize = Math.max(1, bounds.outWidth / Math.max(1, width));
        return BitmapFactory.decodeFile(path, options);
    }

    /** Sending needs a number of the account's own; the reason says what is missing. */
    public static AlertDialog showNumberRequired(Activity activity, int reasonId) {
        // reasonId is the string resource that says what is missing.
        return showMessage(activity, reasonId, null);
    }

    public static AlertDialog showNumberPurchased(Activity activity, String number) {
        // The bought number is formatted and placed inside the number_purchased string.
        return showMessage(activity, activity.getString(R.string.number_purchased, PhoneFormatter.formatNumber(number)), null);
    }

    /** After some messages, asks once for a rating; true when the prompt was shown. */
    public static boolean checkReviewPrompt(Activity activity) {
        // Stays quiet until at least REVIEW_AFTER_MESSAGES messages have been sent, and whenever
        // the prompt was asked before. With 4 sent it returns false; with 5 or more and no earlier
        // prompt it shows.
        if (AccountManager.getInstance().getSentCount() < REVIEW_AFTER_MESSAGES || PhonerSdk.isReviewAsked()) return false;
        // Marked as asked before the dialog is shown, so the prompt appears only once, whether the
        // user rates, declines or just closes it.
        PhonerSdk.setReviewAsked();
        // Rate opens the store page through BuildUtils; Not now only closes the dialog.
        showDialog(activity, activity.getString(R.string.review_prompt), () -> BuildUtils.openPlayStore(activity),
                activity.getString(R.string.rate), activity.getString(R.string.not_now));
        return true;
    }

    /**
     * The sent-message count from which the rating prompt may appear.
     */
    private static final int REVIEW_AFTER_MESSAGES = 5;

    /** The options of a list in a dialog; the caller closes it when one is chosen. */
    public static Dialog showOptionsPopup(Activity activity, android.view.LayoutInflater inflater,
                                          com.renrino.phoner.adapters.OptionsAdapter<?> adapter) {
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(activity);
        // A RecyclerView shows no items without a layout manager; this one lays the options out in
        // a vertical list.
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // No buttons: the dialog closes on back, on an outside tap, or when the caller dismisses
        // the returned dialog.
        return new AlertDialog.Builder(activity).setView(list).show();
    }

    /** A snackbar over the screen that holds the view; the caller shows it. */
    public static Snackbar makeSnackbar(View view, String message, int duration) {
        // Returned without being shown; the caller calls show(), after adding an action if it
        // wants one.
        return Snackbar.make(view, message, duration);
    }

    public static Dialog showListDialog(Activity activity, android.view.LayoutInflater inflater,
                                        androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter, String title) {
        androidx.recyclerview.widget.RecyclerView list = new androidx.recyclerview.widget.RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Like showOptionsPopup, but with a title and any adapter.
        return new AlertDialog.Builder(activity).setTitle(title).setView(list).show();
    }

    public static Snackbar snackbar(View view, int messageId, int duration) {
        // messageId is a string resource, which Snackbar resolves itself.
        return Snackbar.make(view, messageId, duration);
    }

    /** Shows the picture at path, decoded at about the width given and turned by rotation degrees. */
    public static void loadRotatedImage(ImageView view, String path, int rotation, int width) {
        // Decodes at reduced size first, so the rotated copy is built from the smaller bitmap.
        Bitmap bitmap = decodeScaledBitmap(path, width);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // createBitmap copies through the rotation matrix, and filter true smooths the turned
        // pixels. At 90 or 270 degrees the result's width and height swap.
        view.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** A data-plan dialog that stays until one of its buttons is pressed; no negative button without onNegative. */
    private static AlertDialog planDialog(Context context, String title, String message, int positiveId,
                                          Runnable onPositive, Runnable onNegative) {
        // setCancelable(false) stops back and outside taps from closing it, so every close goes
        // through a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveId, (d, w) -> {
                    // onPositive may be null; the button then only closes the dialog.
                    if (onPositive != null) onPositive.run();
                });
        // Without onNegative only the positive button appears, as in showSimFailedDialog and
        // showPlanAddedDialog.
        if (onNegative != null) builder.setNegativeButton(R.string.close, (d, w) -> onNegative.run());
        return builder.show();
    }

    private static String planText(String planName, String planPrice, String dataUsage) {
        // Joins in the order name, usage, price, which differs from the parameter order: "Basic",
        // "5.00", "1 GB" gives "Basic · 1 GB · 5.00".
        return planName + " · " + dataUsage + " · " + planPrice;
    }

    public static AlertDialog showSimFailedDialog(Context context, Runnable onRetry) {
        // Only a Try again button, because onNegative is null.
        return planDialog(context, context.getString(R.string.esim_failed), context.getString(R.string.esim_failed_message),
                R.string.try_again, onRetry, null);
    }

    public static AlertDialog showSimActiveDialog(Context context, Runnable onInstall, Runnable onLater) {
        // Install eSIM runs onInstall; Close runs onLater.
        return planDialog(context, context.getString(R.string.esim_ready), context.getString(R.string.esim_ready_message),
                R.string.install_esim, onInstall, onLater);
    }

    public static AlertDialog showPlanAddedDialog(Context context, String planName, String planPrice, String dataUsage, Runnable onOk) {
        // One OK button that runs onOk; the body is the joined plan line.
        return planDialog(context, context.getString(R.string.plan_added), planText(planName, planPrice, dataUsage), R.string.ok, onOk, null);
    }

    public static AlertDialog showPlanFailedDialog(Context context, String planName, String planPrice, String dataUsage,
                                                   Runnable onRetry, Runnable onClose) {
        // Try again runs onRetry; Close runs onClose.
        return planDialog(context, context.getString(R.string.plan_failed), planText(planName, planPrice, dataUsage),
                R.string.try_again, onRetry, onClose);
    }

    public static AlertDialog showThresholdExceededDialog(Context context, String planName, String planPrice, String dataUsage,
                                                          String usedPercent, Runnable onOk, Runnable onClose) {
        // usedPercent is placed in the title string; the body is the joined plan line.
        return planDialog(context, context.getString(R.string.plan_threshold_exceeded, usedPercent),
                planText(planName, planPrice, dataUsage), R.string.ok, onOk, onClose);
    }

    public static AlertDialog showOutOfDataDialog(Context context, String planName, String planPrice, String dataUsage,
                                                  Runnable onRenew, Runnable onClose) {
        // Renew runs onRenew; Close runs onClose.
        return planDialog(context, context.getString(R.string.plan_out_of_data), planText(planName, planPrice, dataUsage),
                R.string.renew_plan, onRenew, onClose);
    }

    public static AlertDialog showPlanExpiredDialog(Context context, String planName, String planPrice, String dataUsage,
                                                    Runnable onRenew, Runnable onClose) {
        // The same buttons as the out-of-data dialog under an expired title.
        return planDialog(context, context.getString(R.string.plan_expired), planText(planName, planPrice, dataUsage),
                R.string.renew_plan, onRenew, onClose);
    }

    /** Several plans changed at once: how many were added, failed, nearly used up, used up and expired. */
    public static AlertDialog showMultipleChangesDialog(Context context, java.util.List<com.renrino.phoner.models.SimPlan> added,
                                                        java.util.List<com.renrino.phoner.models.SimPlan> failed,
                                                        java.util.List<com.renrino.phoner.models.SimPlan> exceeded,
                                                        java.util.List<com.renrino.phoner.models.SimPlan> depleted,
                                                        java.util.List<com.renrino.phoner.models.SimPlan> expired,
                                                        Runnable onRefresh, Runnable onDismiss) {
        // Only the five list sizes reach the string, in the order added, failed, exceeded,
        // depleted, expired, so every list must be non-null. OK runs onRefresh and Close runs
        // onDismiss.
        return planDialog(context, context.getString(R.string.plans_changed), context.getString(R.string.plans_changed_message,
                added.size(), failed.size(), exceeded.size(), depleted.size(), expired.size()), R.string.ok, onRefresh, onDismiss);
    }

    /**
     * A text field with suggestions from the adapter; OK hands the text entered to onOk, Cancel
     * runs onCancel.
     */
    public static AlertDialog showAutocompleteInputDialog(Activity activity, String title, String message,
                                                          kotlin.jvm.functions.Function1<String, kotlin.Unit> onOk,
                                                          android.content.DialogInterface.OnClickListener onCancel,
                                                          boolean cancelable, String text, android.widget.ArrayAdapter<String> adapter) {
        android.widget.AutoCompleteTextView input = new android.widget.AutoCompleteTextView(activity);
        // The android.R.id.edit id matches the plain input field made in DialogHelper.
        input.setId(android.R.id.edit);
        input.setSingleLine(true);
        // A threshold of 1 makes suggestions appear after the first typed character.
        input.setThreshold(1);
        input.setText(text);
        input.setAdapter(adapter);
        // The text is read when OK is pressed, not when the dialog is built. cancelable decides
        // whether back and outside taps may close it.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(input).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, (d, w) -> onOk.invoke(input.getText().toString()))
                .setNegativeButton(R.string.cancel, onCancel).show();
    }

    /** Contacts may not be read: the user can allow it in the app's system settings. */
    public static AlertDialog showContactsPermissionDialog(Activity activity) {
        // Settings opens this app's page in the system settings through a package: URI built from
        // the app's package name; Cancel only closes the dialog.
        return showDialog(activity, activity.getString(R.string.contacts_permission_denied), () -> activity.startActivity(
                        new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", activity.getPackageName(), null))),
                activity.getString(R.string.settings), activity.getString(R.string.cancel));
    }

    /** The dialogs of the main screen that are open, which {@link #dismissAllDialogs} closes. */
    private static final java.util.List<Dialog> openDialogs = new java.util.ArrayList<>();

    private static AlertDialog track(AlertDialog dialog) {
        // Registers the dialog and sets a dismiss listener that removes it again, so the list
        // holds only open dialogs. This replaces any dismiss listener the dialog already had, so
        // an onDismiss given to showMessage would not run; each caller here passes null.
        openDialogs.add(dialog);
        dialog.setOnDismissListener(d -> openDialogs.remove(dialog));
        return dialog;
    }

    public static void dismissAllDialogs(Activity activity) {
        // Loops over a copy because each dismissal fires the listener from track, which removes
        // entries from openDialogs.
        for (Dialog dialog : new java.util.ArrayList<>(openDialogs)) dialog.dismiss();
    }

    public static android.content.res.ColorStateList getColorStateList(int color) {
        // A state list that uses the one colour for every state.
        return android.content.res.ColorStateList.valueOf(color);
    }

    public static void showDataPlanNotice(Activity activity) {
        // Tracked, so dismissAllDialogs can close it.
        track(showMessage(activity, R.string.data_plan_notice, null));
    }

    public static void showPurchaseSuccess(Activity activity) {
        track(showMessage(activity, R.string.data_plan_purchased, null));
    }

    /** The eSIM could not be set up for the account's number: offers to try again. */
    public static void showEsimRetryDialog(Activity activity, Runnable onRetry, String defaultNumber) {
        // Retry runs onRetry; Cancel only closes the dialog.
        track(showDialog(activity, activity.getString(R.string.data_plan_retry), onRetry,
                activity.getString(R.string.retry), activity.getString(R.string.cancel)));
    }

    /** Calling and texting need a number of the account's own. */
    public static void showNumberActions(Activity activity, String number) {
        // The message text is the reason given by PhoneFormatter.getNumberRequiredReason().
        track(showMessage(activity, PhoneFormatter.getNumberRequiredReason(), null));
    }

    public static void showNumberClaimed(Activity activity, String number, Runnable onCopy) {
        // Copy is the positive button and runs onCopy; OK is the negative button and only closes
        // the dialog.
        track(showDialog(activity, activity.getString(R.string.number_claimed, number), onCopy,
                activity.getString(R.string.copy), activity.getString(R.string.ok)));
    }

    public static void showFreeNumberSuccess(Activity activity, String number) {
        track(showMessage(activity, activity.getString(R.string.number_upgraded, number), null));
    }

    /** The offer of a free number (the one named, if any); "next" goes on to claim it. */
    public static Dialog showFreeNumberOffer(Activity activity, String number, boolean freeFlow, Runnable onNext,
                                             Runnable onDecline, int color) {
        // An empty number gives the general offer text; any other number is placed in the offer
        // string. number must not be null.
        String message = number.isEmpty() ? activity.getString(R.string.free_number_offer_message)
                : activity.getString(R.string.free_number_offer_number, number);
        // No thanks is the left, negative button and runs onDecline; Next is the right, positive
        // button and runs onNext.
        return track(showDialog(activity, activity.getString(R.string.free_number_offer_title), null, message, null,
                onDecline, onNext, activity.getString(R.string.no_thanks), activity.getString(R.string.next)));
    }

    /** A contact's name with a button to call (when onCall is given) and one to text. */
    public static Dialog showContactDialog(Activity activity, android.view.LayoutInflater inflater, android.net.Uri image,
                                           View.OnClickListener onCall, View.OnClickListener onText, String name,
                                           String callLabel, String textLabel, int callIcon, int textIcon) {
        // Text is always offered as the positive button. onText and onCall receive a null view, so
        // they must not use it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(name)
                .setPositiveButton(textLabel, (d, w) -> onText.onClick(null));
        // The call button appears only when onCall is given.
        if (onCall != null) builder.setNegativeButton(callLabel, (d, w) -> onCall.onClick(null));
        return track(builder.show());
    }

    /** Information with one button in the given colour. */
    public static AlertDialog showRestoreError(Context context, String title, String message, Runnable action,
                                               Integer iconId, String buttonLabel, int buttonColor) {
        AlertDialog dialog = showInfoDialog(context, message, title, action, iconId, buttonLabel);
        // The positive button is coloured after showInfoDialog has shown the dialog, which is when
        // the button exists.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonColor);
        return dialog;
    }
}
