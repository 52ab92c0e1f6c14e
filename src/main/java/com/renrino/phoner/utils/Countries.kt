package com.renrino.phoner.utils

import com.renrino.phoner.R

/** A dimension resource in pixels. */
fun Int.dimenToPx(): Int = PhoneFormatter.getDimenPx(this)

/** A country's name from its region code ("FR" -> "France"). */
fun String.countryName(): String = CountryUtils.countryName(this)

/** A country's icon (the art is one placeholder shape for every country). */
fun String.countryIcon(): Int = R.drawable.ic_world_26px
