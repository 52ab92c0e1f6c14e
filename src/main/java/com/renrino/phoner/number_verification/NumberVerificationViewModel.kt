package com.renrino.phoner.number_verification

import androidx.lifecycle.ViewModel

/** The number being verified, kept across configuration changes. */
class NumberVerificationViewModel : ViewModel() {
    var phoneNumber = ""
        private set
    var countryPrefix = ""
        private set

    fun setPhoneNumber(number: String) {
        phoneNumber = number
    }

    fun setCountryPrefix(prefix: String) {
        countryPrefix = prefix
    }

    /** The end of the analytics event names of this purpose, e.g. "_CallForwardNumber". */
    fun eventSuffix(mode: NumberVerificationActivity.VerifyMode): String =
        "_" + mode.name.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }
}
