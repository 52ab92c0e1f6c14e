package com.renrino.phoner.helpers

import com.renrino.phoner.R

/** The notification sounds a number can have, by the id the server stores. */
enum class NotificationSoundDefaults(val soundId: String, val rawResId: Int, val title: String) {
    DEFAULT_SOUND("default", R.raw.notification_default, "Default"),
    PING("ping", R.raw.notification_ping, "Ping");
}
