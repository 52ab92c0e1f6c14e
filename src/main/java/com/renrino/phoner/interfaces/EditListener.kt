package com.renrino.phoner.interfaces

/** Changes made in a list of keys and values. */
interface EditListener {
    fun onKeyRemoved(key: String)
    fun onValueChanged(key: String, value: String)
}
