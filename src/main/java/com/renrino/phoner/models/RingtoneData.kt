/*
 * Pairs a ringtone option with a changeable selected flag.
 */
package com.renrino.phoner.models

import com.renrino.phoner.helpers.RingtoneOption

class RingtoneData(val ringtone: RingtoneOption, var isSelected: Boolean)
