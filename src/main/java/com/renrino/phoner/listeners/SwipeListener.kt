package com.renrino.phoner.listeners

/** The row at this position of a list was swiped. */
interface SwipeListener {
    fun onItemSwiped(index: Int)
}
