/*
 * Holds each registration field as its own observable value, with a nullable use case; screens
 * read a field's current value through orDefault.
 */
package com.renrino.phoner.a2p10dlc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrino.phonerengine.ATenUseCase

/** The registration form's values, kept across configuration changes. */
class ATenFormViewModel : ViewModel() {
    val firstName = MutableLiveData<String>()
    val lastName = MutableLiveData<String>()
    val email = MutableLiveData<String>()
    val number = MutableLiveData<String>()
    val addressId = MutableLiveData<String>()
    val useCase = MutableLiveData<ATenUseCase?>()

    /**
     * Gives default whenever data was never set or holds null.
     */
    fun orDefault(data: LiveData<String>, default: String): String = data.value ?: default
}
