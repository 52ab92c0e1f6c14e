/*
 * Receives the ringtone picked from a list, with its selection flag.
 */
package com.renrino.phoner.listeners

import com.renrino.phoner.models.RingtoneData

interface RingtoneListener {
    fun onRingtoneSelected(ringtoneData: RingtoneData)
}
