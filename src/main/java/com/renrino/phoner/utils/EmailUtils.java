/*
 * Builds the intent for an email to support, addressed to the support address, with a subject that
 * includes the account's user id.
 */
package com.renrino.phoner.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renrino.phoner.R;
import com.renrino.phonerengine.PhonerSdk;

public final class EmailUtils {
    private EmailUtils() {
    }

    /** An email to support, with the account's id for reference. */
    public static Intent createEmailIntent(Context context) {
        // ACTION_SENDTO with a bare mailto: lets only email apps handle it, and EXTRA_EMAIL takes
        // an array of addresses.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email_address)})
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_email_subject, PhonerSdk.getUserId()));
    }
}
