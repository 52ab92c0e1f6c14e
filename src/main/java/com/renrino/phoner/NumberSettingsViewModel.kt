package com.renrino.phoner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The name of the number that [NumberSettingsActivity] shows. */
class NumberSettingsViewModel : ViewModel() {
    private val name = MutableLiveData<String>()
    val numberName: LiveData<String> = name

    fun updateNumberName(newName: String) {
        name.value = newName
    }
}
