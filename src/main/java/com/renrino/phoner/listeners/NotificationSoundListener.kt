/*
 * Receives the notification sound picked from a list, with its selection flag.
 */
package com.renrino.phoner.listeners

import com.renrino.phoner.models.NotificationSoundData

interface NotificationSoundListener {
    fun onNotificationSoundSelected(notificationSoundData: NotificationSoundData)
}
