package com.renrino.phoner.helpers;

/** The ids of the app's notifications. */
public final class NotificationIds {
    public static final int CALL = 1001;
    public static final int PUSH = 1002;

    private NotificationIds() {
    }
}
