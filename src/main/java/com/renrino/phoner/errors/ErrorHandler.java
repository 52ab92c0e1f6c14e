package com.renrino.phoner.errors;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.renrino.phoner.R;
import com.renrino.phoner.utils.PhoneFormatter;
import com.renrino.phonerengine.ErrorCode;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.api.PhonerClient;

/** Shows a failed server request to the user. */
public final class ErrorHandler {
    private ErrorHandler() {
    }

    public static void showError(Context context, PhonerError error) {
        showErrorDialog(context, null, error);
    }

    public static void showErrorDialog(Context context, String title, PhonerError error) {
        String message = ErrorCode.NETWORK_ERROR.name().equals(error.getCode()) || error.getMessage() == null
                || error.getMessage().isEmpty() ? context.getString(R.string.network_error_try_again) : error.getMessage();
        new AlertDialog.Builder(context)
                .setTitle(title == null ? context.getString(R.string.error) : title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** An error about one of the account's numbers, titled with that number. */
    public static void showNumberError(Context context, String number, PhonerError error) {
        showErrorDialog(context, PhoneFormatter.formatNumber(number), error);
    }

    /** The server requests that change a number's settings. */
    public static PhonerClient.NumbersApi getSettingsUpdater() {
        return PhonerClient.numbers();
    }
}
