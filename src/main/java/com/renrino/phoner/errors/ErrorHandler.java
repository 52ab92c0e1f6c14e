package com.renrino.phoner.errors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.renrino.phoner.R;
import com.renrino.phoner.account.AccountManager;
import com.renrino.phoner.dialogs.DialogNotEnoughCredit;
import com.renrino.phoner.utils.TextHelper;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.DataPlanProductsResponse;
import com.renrino.phonerengine.responses.UserGetSimsResponse;
import com.renrino.phoner.helpers.SimPlans;

import java.io.File;

import timber.log.Timber;

/**
 * Shows a failed server request to the user. Its instance also hands the account's forwarding and
 * voicemail-greeting changes on to the engine's {@link PhonerClient}.
 */
public final class ErrorHandler {
    private static final ErrorHandler INSTANCE = new ErrorHandler();
    private String uploadedNumber;
    private String uploadedMediaId;
    private String uploadedMimeType;

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return INSTANCE;
    }

    public static void showError(Context context, PhonerError error) {
        showErrorDialog(context, null, error);
    }

    public static void showErrorDialog(Context context, String title, PhonerError error) {
        showErrorDialog(context, title, error, null);
    }

    /** The error's message; onDismiss runs when the dialog closes. */
    public static void showErrorDialog(Context context, String title, PhonerError error, Runnable onDismiss) {
        String message = ErrorCode.NETWORK_ERROR.name().equals(error.getCode()) || error.getMessage() == null
                || error.getMessage().isEmpty() ? context.getString(R.string.network_error_try_again) : error.getMessage();
        new AlertDialog.Builder(context)
                .setTitle(title == null ? context.getString(R.string.error) : title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> {
                    if (onDismiss != null) onDismiss.run();
                })
                .show();
    }

    /** An error about one of the account's numbers, titled with that number. */
    public static void showNumberError(Context context, String number, PhonerError error) {
        showErrorDialog(context, PhoneFormatter.formatNumber(number), error);
    }

    /** An error about a call to an address, titled with it. */
    public static void handleError(Activity activity, String address, PhonerError error) {
        showErrorDialog(activity, PhoneFormatter.formatNumber(TextHelper.normalize(address, true)), error);
    }

    /**
     * A request for a call or a message failed: too little credit leads to the low-credit prompt,
     * anything else is shown; then onDone runs.
     */
    public static void handleFailure(Activity activity, String destination, String remoteNumber, boolean finish, Object tag,
                                     PhonerError error, Runnable onDone) {
        if (ErrorCode.PAYMENT_REQUIRED.name().equals(error.getCode())) {
            activity.startActivity(new Intent(activity, DialogNotEnoughCredit.class));
            onDone.run();
        } else {
            showErrorDialog(activity, PhoneFormatter.formatNumber(TextHelper.normalize(destination, true)), error, onDone);
        }
    }

    /** A message to a number could not be sent. */
    public static void handleSendError(Activity activity, String to, boolean finish, String message, PhonerError error) {
        handleFailure(activity, to, null, finish, message, error, () -> { });
    }

    /** The server requests that change a number's settings. */
    public static PhonerClient.NumbersApi getSettingsUpdater() {
        return PhonerClient.numbers();
    }

    private void saveForwarding(Boolean enabled, String endpoint) {
        AccountManager accounts = AccountManager.getInstance();
        accounts.setForwarding(enabled != null ? enabled : accounts.isForwardingEnabled(),
                endpoint != null ? endpoint : accounts.getForwardEndpoint());
        PhonerClient.getInstance().setForwarding(null, enabled, endpoint, reply -> { },
                error -> Timber.w("forwarding not saved: %s", error));
    }

    /** Turns account-wide call forwarding on or off. */
    public void setEnabled(boolean enabled) {
        saveForwarding(enabled, null);
    }

    /** The number ("p:+1...") that account-wide forwarding sends calls to. */
    public void setNumber(String endpoint) {
        saveForwarding(null, endpoint);
    }

    /** Uploads a recorded greeting for the number; {@link #registerVoicemail} then makes it the number's greeting. */
    public void uploadVoicemail(Context context, String number, File file, String mimeType,
                                Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        PhonerClient.getInstance().uploadMedia(context, file, mimeType, reply -> {
            uploadedNumber = number;
            uploadedMediaId = reply.getString("mediaId", "");
            uploadedMimeType = mimeType;
            onSuccess.onResponse(reply);
        }, onError);
    }

    public void registerVoicemail(Context context, Response.Listener<PhonerObject> onSuccess,
                                  Response.Listener<PhonerError> onError) {
        getSettingsUpdater().setVoicemailGreeting(context, uploadedNumber, uploadedMediaId, uploadedMimeType, onSuccess, onError);
    }

    /** After a change on the server: runs onDone once the account's details are fetched again, onError when they can't be. */
    public void refreshAccount(Activity activity, Runnable onDone, Response.Listener<PhonerError> onError) {
        PhonerClient.users().refreshUser(activity, reply -> onDone.run(), onError);
    }

    /** Fetches the account's saved addresses and keeps them in {@link AccountManager}. */
    public void fetchAddresses(Context context, Response.Listener<PhonerObject> onSuccess,
                               Response.Listener<PhonerError> onError) {
        PhonerClient.addresses().listAddresses(context, reply -> {
            AccountManager.getInstance().setAddresses(reply);
            onSuccess.onResponse(reply);
        }, onError);
    }

    /**
     * Fetches ahead what the compliance form's screens read from the cache: the account's saved
     * addresses, which their address fields show.
     */
    public void preload(Context context, Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        fetchAddresses(context, onSuccess, onError);
    }

    /** Fetches the saved addresses again, after one was added. */
    public void refresh(Context context, Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        fetchAddresses(context, onSuccess, onError);
    }

    /** Removes a saved address; the reply is the remaining list, which is kept. */
    public void removeAddress(Context context, String id, Response.Listener<PhonerObject> onSuccess,
                              Response.Listener<PhonerError> onError) {
        PhonerClient.addresses().removeAddress(context, id, reply -> {
            AccountManager.getInstance().setAddresses(reply);
            onSuccess.onResponse(reply);
        }, onError);
    }

    /** The instance, which also reads the account's eSIMs and the data plans on sale and keeps them. */
    public static ErrorHandler api() {
        return INSTANCE;
    }

    public void fetchUserSims(Context context, Response.Listener<UserGetSimsResponse> onSuccess,
                              Response.Listener<PhonerError> onError) {
        PhonerClient.dataPlans().getSims(context, true, null, sims -> {
            SimPlans.setSims(sims);
            onSuccess.onResponse(sims);
        }, onError);
    }

    public void fetchProducts(Context context, Response.Listener<DataPlanProductsResponse> onSuccess,
                              Response.Listener<PhonerError> onError) {
        PhonerClient.dataPlans().getPlans(context, reply -> {
            DataPlanProductsResponse products = new DataPlanProductsResponse(reply);
            AccountManager.getInstance().setProducts(products);
            onSuccess.onResponse(products);
        }, onError);
    }

    /** Fetches the account's numbers again, with whether each is in use by a subscription ("inUse"). */
    public void getRenewalInfo(Activity activity, Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        PhonerClient.numbers().refreshNumbers(activity, onSuccess, onError);
    }
}
