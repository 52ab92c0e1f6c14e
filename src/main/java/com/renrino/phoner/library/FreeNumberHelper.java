package com.renrino.phoner.library;

import android.app.Activity;

import com.android.volley.Response;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.NumberSearchResponse;

/** The free number an account may take once. */
public final class FreeNumberHelper {
    private FreeNumberHelper() {
    }

    /** Answers whether the account may still claim a free number in the country; a failed check answers no. */
    public static void checkEligibility(Activity activity, boolean refresh, Response.Listener<Boolean> answer, String countryCode) {
        PhonerClient.numbers().checkFreeNumber(activity, countryCode,
                response -> answer.onResponse(response.getBoolean("eligible", false)),
                error -> answer.onResponse(false));
    }

    public static void claim(Activity activity, NumberSearchResponse.Number number, String numberType,
                             Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        PhonerClient.numbers().claimFreeNumber(activity, number.number, numberType, onSuccess, onError);
    }

    /**
     * The country (ISO code) whose free number is offered: the device's. The main screen opens the
     * country picker on it.
     */
    public static String getNumberToClaim() {
        return com.renrino.phoner.utils.PhoneFormatter.getDefaultRegion();
    }

    /** Answers whether the account may claim a free number in the offered country. */
    public static void fetchNumberStatus(Activity activity, boolean refresh, Response.Listener<Boolean> answer) {
        checkEligibility(activity, refresh, answer, getNumberToClaim());
    }

    /** A free number was claimed and its setup (the subscribe wall) is still to be offered. */
    public static boolean isFreeNumberActive() {
        return com.renrino.phonerengine.PhonerSdk.hasPendingPurchase();
    }

    /** Claims the number, which then waits for its setup; the account's details, which name it, are fetched again. */
    public static void claimFreeNumber(Activity activity, NumberSearchResponse.Number number, String numberType,
                                       Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        claim(activity, number, numberType, reply -> {
            com.renrino.phonerengine.PhonerSdk.setPendingPurchase();
            com.renrino.phonerengine.PhonerSdk.startSession();
            onSuccess.onResponse(reply);
        }, onError);
    }
}
