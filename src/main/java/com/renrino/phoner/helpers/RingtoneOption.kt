package com.renrino.phoner.helpers

import com.renrino.phoner.R

/** The ringtones a number can have, by the id the server stores. */
enum class RingtoneOption(val soundId: String, val rawResId: Int, val title: String) {
    DEFAULT_SOUND("default", R.raw.ringtone_default, "Default"),
    CHIME("chime", R.raw.ringtone_chime, "Chime");
}
