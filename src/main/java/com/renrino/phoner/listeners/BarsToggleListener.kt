package com.renrino.phoner.listeners

/** Shows or hides a full-screen page's bars. */
interface BarsToggleListener {
    fun toggleBars(vararg integers: Int)
}
