package com.renrino.phoner.models

/** A country's call and text rates, per minute or text. */
data class RateInfo(
    val countryCode: String,
    val countryName: String,
    val dialingCode: String,
    val mobileRate: String,
    val landlineRate: String
)
