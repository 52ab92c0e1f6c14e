package com.renrino.phoner.library;

import android.app.Activity;

import com.android.volley.Response;
import com.renrino.phonerengine.PhonerError;
import com.renrino.phonerengine.PhonerObject;
import com.renrino.phonerengine.api.PhonerClient;
import com.renrino.phonerengine.responses.PhoneNumbersInfo2Response;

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

    public static void claim(Activity activity, PhoneNumbersInfo2Response.Number number, String numberType,
                             Response.Listener<PhonerObject> onSuccess, Response.Listener<PhonerError> onError) {
        PhonerClient.numbers().claimFreeNumber(activity, number.number, numberType, onSuccess, onError);
    }
}
