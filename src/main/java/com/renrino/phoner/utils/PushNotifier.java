/*
 * Posts a notification about one of the account's numbers: send creates its channel where the
 * platform needs one, then shows the title and description with the number, normalized and
 * formatted internationally, as subtext.
 */
package com.renrino.phoner.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.renrino.phoner.R;
import com.renrino.phoner.helpers.NotificationIds;

/** Notifies the user on this device, about one of the account's numbers. */
public final class PushNotifier {
    private static final String CHANNEL = "account";

    private PushNotifier() {
    }

    public static void send(Context context, String description, String title, String number) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, where a notification on a missing channel is not
        // shown; creating it before each notify is harmless, since an existing channel keeps its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A fixed id, so each new push replaces the one still showing. Subtext example: "n:+1
        // (212) 555-0100" normalizes to "+12125550100", shown as "+1 212-555-0100".
        manager.notify(NotificationIds.PUSH, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setSubText(PhoneFormatter.formatNumber(TextHelper.normalize(number, true)))
                .build());
    }
}
