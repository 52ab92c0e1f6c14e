/*
 * Pairs a default notification sound with a changeable selected flag.
 */
package com.renrino.phoner.models

import com.renrino.phoner.helpers.NotificationSoundDefaults

class NotificationSoundData(val sound: NotificationSoundDefaults, var isSelected: Boolean)
