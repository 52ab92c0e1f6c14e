package com.renrino.phoner.listeners

/** The list's items were loaded again. */
interface ListChangeListener {
    fun onListChanged()
}
