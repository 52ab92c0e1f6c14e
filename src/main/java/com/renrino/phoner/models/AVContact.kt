package com.renrino.phoner.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * A contact made of a phone number and a display name.
 */
@Parcelize
data class AVContact(
    val number: String = "",
    val name:String = "",
):Parcelable
